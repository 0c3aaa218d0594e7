// Stand-in for the OpenGL renderer behind Twilio's VideoView (EGL, native): attaching the view
// sets up no EGL context, so the view stays a plain blank surface that tracks can add as a sink.
package com.obmebex.standin.twilio;

import com.twilio.video.VideoView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import tvi.webrtc.VideoFrame;

@Implements(VideoView.class)
public class ShadowVideoView extends ShadowSurfaceView {
    @Implementation
    protected void onAttachedToWindow() {}

    @Implementation
    protected void onDetachedFromWindow() {}

    /**
     * Frames are dropped; the real view renders them.
     */
    @Implementation
    public void onFrame(VideoFrame frame) {}
}
