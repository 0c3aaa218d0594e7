// Stand-in for Twilio Voice's native call engine and Twilio's call servers, invite side: accepting
// an invite makes a Call that connects on the main looper (no media flows); rejecting records the
// call sid, as Twilio's server would learn it.
package com.obmebex.standin.twilio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.twilio.voice.Call;
import com.twilio.voice.CallInvite;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(CallInvite.class)
public class ShadowCallInvite {
    /** Call sids of the invites accepted and rejected, in order. */
    public static final List<String> accepted = new CopyOnWriteArrayList<>();
    public static final List<String> rejected = new CopyOnWriteArrayList<>();

    @RealObject CallInvite realInvite;

    @Implementation
    public synchronized Call accept(Context context, Call.Listener listener) {
        Call call = Shadow.newInstance(Call.class,
            new Class<?>[] {Context.class, CallInvite.class, Call.Listener.class},
            new Object[] {context.getApplicationContext(), realInvite, listener});
        accepted.add(realInvite.getCallSid());
        ShadowVoiceCall shadow = Shadow.extract(call);
        new Handler(Looper.getMainLooper()).post(shadow::connected);
        return call;
    }

    @Implementation
    public synchronized void reject(Context context) {
        rejected.add(realInvite.getCallSid());
    }

    @Resetter
    public static void reset() {
        accepted.clear();
        rejected.clear();
    }
}
