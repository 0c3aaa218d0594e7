// Stand-in for Twilio Voice's native call engine, call side: a Call holds its state in memory;
// mute only flips the flag and disconnect reports onDisconnected on the main looper.
package com.obmebex.standin.twilio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.twilio.voice.Call;
import com.twilio.voice.CallInvite;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Call.class)
public class ShadowVoiceCall {
    @RealObject Call realCall;
    private Call.Listener listener;
    private String from;
    private String sid;
    private Call.State state = Call.State.CONNECTING;
    private boolean muted;

    @Implementation
    protected void __constructor__(Context context, CallInvite invite, Call.Listener listener) {
        this.listener = listener;
        this.from = invite.getFrom();
        this.sid = invite.getCallSid();
    }

    void connected() {
        if (state != Call.State.CONNECTING) return;
        state = Call.State.CONNECTED;
        listener.onConnected(realCall);
    }

    @Implementation
    public String getFrom() { return from; }

    @Implementation
    public String getSid() { return sid; }

    @Implementation
    public Call.State getState() { return state; }

    @Implementation
    public boolean isMuted() { return muted; }

    /**
     * Only the flag changes here; no audio is muted, unlike the Voice SDK, whose mute stops
     * sending the local microphone's audio.
     */
    @Implementation
    public synchronized void mute(boolean mute) { muted = mute; }

    @Implementation
    public synchronized void disconnect() {
        if (state == Call.State.DISCONNECTED) return;
        state = Call.State.DISCONNECTED;
        new Handler(Looper.getMainLooper()).post(() -> listener.onDisconnected(realCall, null));
    }
}
