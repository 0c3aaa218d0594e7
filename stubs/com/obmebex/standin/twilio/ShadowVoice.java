// Stand-in for Twilio's push registration service behind Voice.register/unregister (HTTPS to
// ers.twilio.com, unreachable here) and for the native engine behind Voice.handleMessage: it keeps the
// bindings (FCM token -> access token) in memory and makes the invites from the call pushes' data.
// An access token without a Voice grant (not a JWT, or another product's) is refused as Twilio refuses
// it (error 20101); unregistering needs the binding that registering made. A push is a call push when
// its data has a "twi_call_sid" and "twi_message_type" "twilio.voice.call" (an invite, built from the
// data's twi_from, twi_to, twi_bridge_token, twi_message_id) or "twilio.voice.cancel" (a cancelled invite).
package com.obmebex.standin.twilio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.MessageListener;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.UnregistrationListener;
import com.twilio.voice.Voice;
import com.obmebex.standin.StandInServerKt;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Voice.class)
public class ShadowVoice {
    /** The registrations the stand-in holds: FCM token -> access token. */
    public static final Map<String, String> bindings = new ConcurrentHashMap<>();

    /**
     * The channel is ignored here; the real register sends it to the registration service as the
     * push channel.
     */
    @Implementation
    protected static void register(String accessToken, Voice.RegistrationChannel channel, String fcmToken, RegistrationListener listener) {
        post(() -> {
            if (!hasVoiceGrant(accessToken)) {
                listener.onError(error(20101, "Invalid Access Token"), accessToken, fcmToken);
            } else {
                bindings.put(fcmToken, accessToken);
                listener.onRegistered(accessToken, fcmToken);
            }
        });
    }

    @Implementation
    protected static void unregister(String accessToken, Voice.RegistrationChannel channel, String fcmToken, UnregistrationListener listener) {
        post(() -> {
            if (accessToken.equals(bindings.get(fcmToken))) {
                bindings.remove(fcmToken);
                listener.onUnregistered(accessToken, fcmToken);
            } else {
                listener.onError(error(31301, "Registration not found"), accessToken, fcmToken);
            }
        });
    }

    @Implementation
    protected static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        String type = data.get("twi_message_type");
        if (data.get("twi_call_sid") == null) return false;
        if ("twilio.voice.call".equals(type)) {
            listener.onCallInvite(StandInVideoCloud.newInstance(CallInvite.class, new Class<?>[] {Map.class}, data));
        } else if ("twilio.voice.cancel".equals(type)) {
            listener.onCancelledCallInvite(StandInVideoCloud.newInstance(CancelledCallInvite.class, new Class<?>[] {Map.class}, data), null);
        } else {
            return false;
        }
        return true;
    }

    /** The token is a JWT whose payload grants Voice. */
    static boolean hasVoiceGrant(String accessToken) {
        org.json.JSONObject payload = StandInServerKt.jwtPayload(accessToken);
        org.json.JSONObject grants = payload == null ? null : payload.optJSONObject("grants");
        return grants != null && grants.has("voice");
    }

    @Resetter
    public static void reset() {
        bindings.clear();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static RegistrationException error(int code, String message) {
        return StandInVideoCloud.newInstance(RegistrationException.class, new Class<?>[] {int.class, String.class, String.class}, code, message, null);
    }
}
