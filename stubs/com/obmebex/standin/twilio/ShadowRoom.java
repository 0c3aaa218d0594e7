// Stand-in for a Twilio Video room's native side: state and participants are kept by
// StandInVideoCloud; disconnect leaves the in-process room.
package com.obmebex.standin.twilio;

import com.twilio.video.LocalParticipant;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Room.class)
public class ShadowRoom {
    Room.State state = Room.State.CONNECTING;
    String sid = "";
    LocalParticipant localParticipant;
    final List<RemoteParticipant> remoteParticipants = new ArrayList<>();
    Room.Listener listener;
    Room room;
    String identity;
    List<?> publishedAudio = new ArrayList<>();
    List<?> publishedVideo = new ArrayList<>();

    @Implementation
    public synchronized Room.State getState() { return state; }

    @Implementation
    public String getSid() { return sid; }

    @Implementation
    public synchronized LocalParticipant getLocalParticipant() { return localParticipant; }

    @Implementation
    public synchronized List<RemoteParticipant> getRemoteParticipants() { return new ArrayList<>(remoteParticipants); }

    @Implementation
    public synchronized void disconnect() { StandInVideoCloud.leave(this); }

    /** The identity the access token gave this connection. */
    public String getIdentity() { return identity; }

    /** The local tracks the connection published (from its ConnectOptions). */
    public List<?> getPublishedAudioTracks() { return publishedAudio; }

    public List<?> getPublishedVideoTracks() { return publishedVideo; }
}
