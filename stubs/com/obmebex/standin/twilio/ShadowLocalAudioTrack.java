// Stand-in for Twilio Video's native media engine: LocalAudioTrack.create makes a microphone track in
// memory (nothing is recorded); enable/release only change its state.
package com.obmebex.standin.twilio;

import android.content.Context;
import com.twilio.video.LocalAudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalAudioTrack.class)
public class ShadowLocalAudioTrack {
    boolean enabled;
    boolean released;

    @Implementation
    protected static LocalAudioTrack create(Context context, boolean enabled) {
        LocalAudioTrack track = Shadow.newInstance(LocalAudioTrack.class,
            new Class<?>[] {long.class, String.class, String.class, boolean.class, Context.class},
            new Object[] {0L, "local-audio", "local-audio", enabled, context});
        ShadowLocalAudioTrack shadow = Shadow.extract(track);
        shadow.enabled = enabled;
        return track;
    }

    /**
     * Empty, so the real constructor is skipped: the handle, hash and name passed in create are
     * not stored.
     */
    @Implementation
    protected void __constructor__(long nativeHandle, String hash, String name, boolean enabled, Context context) {
        // the native track is not made
    }

    @Implementation
    public synchronized boolean isEnabled() { return enabled && !released; }

    @Implementation
    public synchronized void enable(boolean enable) {
        if (!released) enabled = enable;
    }

    @Implementation
    public synchronized void release() { released = true; }

    /** true once the app released the track (the microphone is free again). */
    public boolean isReleased() { return released; }
}
