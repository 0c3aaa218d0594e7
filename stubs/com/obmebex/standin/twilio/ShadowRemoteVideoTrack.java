// Stand-in for the native WebRTC side of a remote participant's video track (see StandInVideoCloud).
package com.obmebex.standin.twilio;

import com.twilio.video.RemoteVideoTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import tvi.webrtc.VideoSink;

@Implements(RemoteVideoTrack.class)
public class ShadowRemoteVideoTrack extends ShadowVideoTrack {
    @Override @Implementation
    public synchronized void addSink(VideoSink sink) { super.addSink(sink); }

    @Override @Implementation
    public synchronized void removeSink(VideoSink sink) { super.removeSink(sink); }
}
