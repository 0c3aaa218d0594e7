// Stand-in for Twilio's Video cloud: in-process rooms by name. A connection needs an access token
// (a JWT as the stand-in backend issues them) granting its identity access to the room; the room
// tells every connection when remote participants (e.g. the interviewer, added by a test or the
// start runner) join, and when it ends.
package com.obmebex.standin.twilio;

import android.os.Handler;
import android.os.Looper;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalParticipant;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.TrackPriority;
import com.twilio.video.TwilioException;
import com.twilio.video.VideoBandwidthProfileOptions;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import com.obmebex.standin.StandInServerKt;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;

public final class StandInVideoCloud {
    /** Twilio's error code for a token that does not grant the connection. */
    public static final int ACCESS_TOKEN_INVALID = 20101;

    private static final Map<String, List<Room>> connections = new LinkedHashMap<>();
    private static final Map<String, List<RemoteParticipant>> remotes = new LinkedHashMap<>();
    private static final AtomicInteger sids = new AtomicInteger();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private StandInVideoCloud() {}

    static synchronized void connect(Room room, ConnectOptions options, Room.Listener listener) {
        ShadowRoom shadow = Shadow.extract(room);
        shadow.listener = listener;
        shadow.room = room;
        String roomName = call(options, "getRoomName");
        String identity = grantedIdentity(call(options, "getAccessToken"), roomName);
        if (identity == null) {
            shadow.state = Room.State.DISCONNECTED;
            TwilioException e = newInstance(TwilioException.class, new Class<?>[] {int.class, String.class, String.class},
                ACCESS_TOKEN_INVALID, "Invalid Access Token", "The token does not grant room " + roomName);
            main.post(() -> listener.onConnectFailure(room, e));
            return;
        }
        List<?> audio = call(options, "getAudioTracks");
        List<?> video = call(options, "getVideoTracks");
        shadow.identity = identity;
        shadow.publishedAudio = audio == null ? Collections.emptyList() : new ArrayList<>(audio);
        shadow.publishedVideo = video == null ? Collections.emptyList() : new ArrayList<>(video);
        // Sids from Twilio are a two-letter prefix and 32 hex digits; here the prefix takes a
        // process-wide counter that room, participant and track sids share, so the first connect
        // in a fresh process gives room RM1 and local participant PA2.
        shadow.sid = "RM" + sids.incrementAndGet();
        shadow.localParticipant = newInstance(LocalParticipant.class,
            new Class<?>[] {long.class, String.class, String.class, String.class, List.class, List.class, List.class,
                classOf("com.twilio.video.VideoEncodingMode"), Handler.class},
            0L, "PA" + sids.incrementAndGet(), identity, "gll", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null, main);
        shadow.remoteParticipants.addAll(remotes.getOrDefault(roomName, Collections.emptyList()));
        // The room is already CONNECTED when Video.connect returns, whereas the SDK's room starts
        // out CONNECTING and turns CONNECTED only when onConnected arrives.
        shadow.state = Room.State.CONNECTED;
        connections.computeIfAbsent(roomName, k -> new ArrayList<>()).add(room);
        main.post(() -> {
            if (shadow.state == Room.State.CONNECTED) listener.onConnected(room);
        });
    }

    static synchronized void leave(ShadowRoom shadow) {
        if (shadow.state == Room.State.DISCONNECTED) return;
        shadow.state = Room.State.DISCONNECTED;
        for (List<Room> rooms : connections.values()) {
            rooms.removeIf(r -> Shadow.extract(r) == shadow);
        }
        Room room = shadow.room;
        Room.Listener listener = shadow.listener;
        // The error is null both for a local disconnect and for endRoom, while the SDK passes a
        // TwilioException to onDisconnected when the room is completed for everyone.
        if (room != null && listener != null) main.post(() -> listener.onDisconnected(room, null));
    }

    /** A remote participant [identity] joins [roomName], publishing one (subscribed) video track. */
    public static synchronized RemoteParticipant addRemoteParticipant(String roomName, String identity) {
        RemoteVideoTrack track = newInstance(RemoteVideoTrack.class,
            new Class<?>[] {tvi.webrtc.VideoTrack.class, String.class, String.class, boolean.class, boolean.class,
                TrackPriority.class, VideoBandwidthProfileOptions.class, long.class},
            null, "MT" + sids.incrementAndGet(), identity + "-camera", true, false, TrackPriority.STANDARD, null, 0L);
        RemoteVideoTrackPublication publication = newInstance(RemoteVideoTrackPublication.class,
            new Class<?>[] {boolean.class, boolean.class, String.class, String.class, TrackPriority.class},
            true, true, "MT" + sids.get(), identity + "-camera", TrackPriority.STANDARD);
        // The track is attached as already subscribed and no track-published or track-subscribed
        // calls reach the participant's listener, unlike the SDK, which reports both on
        // RemoteParticipant.Listener.
        invoke(publication, "setRemoteVideoTrack", new Class<?>[] {RemoteVideoTrack.class}, track);
        List<RemoteVideoTrackPublication> videos = new ArrayList<>();
        videos.add(publication);
        RemoteParticipant participant = newInstance(RemoteParticipant.class,
            new Class<?>[] {String.class, String.class, List.class, List.class, List.class, Handler.class, long.class},
            identity, "PA" + sids.incrementAndGet(), new ArrayList<RemoteAudioTrackPublication>(), videos,
            new ArrayList<RemoteDataTrackPublication>(), main, 0L);
        remotes.computeIfAbsent(roomName, k -> new ArrayList<>()).add(participant);
        for (Room room : new ArrayList<>(connections.getOrDefault(roomName, Collections.emptyList()))) {
            ShadowRoom shadow = Shadow.extract(room);
            shadow.remoteParticipants.add(participant);
            main.post(() -> {
                if (shadow.state == Room.State.CONNECTED) shadow.listener.onParticipantConnected(room, participant);
            });
        }
        return participant;
    }

    /** The room ends: every connection is disconnected. */
    public static synchronized void endRoom(String roomName) {
        remotes.remove(roomName);
        for (Room room : new ArrayList<>(connections.getOrDefault(roomName, Collections.emptyList()))) {
            leave(Shadow.extract(room));
        }
    }

    /** The rooms the app is connected to under [roomName]. */
    public static synchronized List<Room> connectionsTo(String roomName) {
        return new ArrayList<>(connections.getOrDefault(roomName, Collections.emptyList()));
    }

    public static synchronized void reset() {
        connections.clear();
        remotes.clear();
    }

    /** The identity [token] grants for [roomName], or null: `grants.identity` and `grants.video.room` of its payload, not expired. */
    static String grantedIdentity(String token, String roomName) {
        try {
            JSONObject payload = StandInServerKt.jwtPayload(token);
            if (payload == null || payload.optLong("exp", 0) * 1000 < System.currentTimeMillis()) return null;
            JSONObject grants = payload.getJSONObject("grants");
            JSONObject video = grants.optJSONObject("video");
            if (video == null) return null;
            String room = video.optString("room", "");
            if (!room.isEmpty() && !room.equals(roomName)) return null;
            String identity = grants.optString("identity", "");
            return identity.isEmpty() ? null : identity;
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T call(Object target, String getter) {
        return (T) invoke(target, getter, new Class<?>[0]);
    }

    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method m = target.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static <T> T newInstance(Class<T> type, Class<?>[] types, Object... args) {
        try {
            java.lang.reflect.Constructor<T> c = type.getDeclaredConstructor(types);
            c.setAccessible(true);
            return c.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
