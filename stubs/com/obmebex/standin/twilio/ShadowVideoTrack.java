// Stand-in for the media engine behind Twilio Video's video tracks (native WebRTC): a track keeps
// its sinks and its enabled flag in memory; no frames flow.
package com.obmebex.standin.twilio;

import com.twilio.video.VideoTrack;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import tvi.webrtc.VideoSink;

@Implements(VideoTrack.class)
public class ShadowVideoTrack {
    final List<VideoSink> sinks = new ArrayList<>();
    boolean enabled = true;
    boolean released;

    @Implementation
    public synchronized void addSink(VideoSink sink) {
        if (!released && !sinks.contains(sink)) sinks.add(sink);
    }

    @Implementation
    public synchronized void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Implementation
    public synchronized List<VideoSink> getSinks() {
        return new ArrayList<>(sinks);
    }

    @Implementation
    public boolean isEnabled() {
        return enabled;
    }
}
