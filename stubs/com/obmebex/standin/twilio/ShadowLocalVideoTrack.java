// Stand-in for Twilio Video's native media engine: LocalVideoTrack.create makes a track in memory
// around the given capturer (the camera is not started); enable/release only change its state.
package com.obmebex.standin.twilio;

import android.content.Context;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.VideoFormat;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import tvi.webrtc.SurfaceTextureHelper;
import tvi.webrtc.VideoCapturer;
import tvi.webrtc.VideoSink;
import tvi.webrtc.VideoSource;

@Implements(LocalVideoTrack.class)
public class ShadowLocalVideoTrack extends ShadowVideoTrack {
    private static final AtomicInteger COUNT = new AtomicInteger();
    VideoCapturer capturer;

    @Implementation
    protected static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer capturer) {
        if (capturer == null) throw new NullPointerException("videoCapturer must not be null");
        String name = "local-video-" + COUNT.incrementAndGet();
        LocalVideoTrack track = Shadow.newInstance(LocalVideoTrack.class,
            new Class<?>[] {long.class, boolean.class, VideoCapturer.class, VideoFormat.class, tvi.webrtc.VideoTrack.class,
                String.class, String.class, Context.class, SurfaceTextureHelper.class, VideoSource.class},
            new Object[] {0L, enabled, capturer, null, null, name, name, context, null, null});
        ShadowLocalVideoTrack shadow = Shadow.extract(track);
        shadow.enabled = enabled;
        shadow.capturer = capturer;
        return track;
    }

    /**
     * Empty, so the real constructor is skipped and its fields stay unset; the state the app reads
     * lives in this shadow.
     */
    @Implementation
    protected void __constructor__(long nativeHandle, boolean enabled, VideoCapturer capturer, VideoFormat format,
            tvi.webrtc.VideoTrack webRtcTrack, String hash, String name, Context context,
            SurfaceTextureHelper helper, VideoSource source) {
        // the native track is not made
    }

    @Override @Implementation
    public synchronized void addSink(VideoSink sink) { super.addSink(sink); }

    @Override @Implementation
    public synchronized void removeSink(VideoSink sink) { super.removeSink(sink); }

    @Override @Implementation
    public synchronized boolean isEnabled() { return enabled && !released; }

    @Implementation
    public synchronized void enable(boolean enable) {
        if (!released) enabled = enable;
    }

    @Implementation
    public VideoCapturer getVideoCapturer() { return capturer; }

    @Implementation
    public synchronized void release() {
        released = true;
        sinks.clear();
    }

    /** true once the app released the track (the camera is free again). */
    public boolean isReleased() { return released; }
}
