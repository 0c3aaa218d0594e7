// Stand-in for Twilio Video's connection to Twilio's cloud: Video.connect joins an in-process room
// of StandInVideoCloud instead (same listener calls, posted on the main thread).
package com.obmebex.standin.twilio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.twilio.video.ConnectOptions;
import com.twilio.video.Room;
import com.twilio.video.Video;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(Video.class)
public class ShadowVideo {
    @Implementation
    protected static synchronized Room connect(Context context, ConnectOptions options, Room.Listener listener) {
        if (context == null || options == null || listener == null) throw new NullPointerException("connect arguments must not be null");
        String roomName = StandInVideoCloud.call(options, "getRoomName");
        Room room = Shadow.newInstance(Room.class,
            new Class<?>[] {Context.class, String.class, Handler.class, Room.Listener.class},
            new Object[] {context, roomName, new Handler(Looper.getMainLooper()), listener});
        StandInVideoCloud.connect(room, options, listener);
        return room;
    }
}
