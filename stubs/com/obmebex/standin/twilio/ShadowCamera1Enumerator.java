// Stand-in for the device's cameras as WebRTC's Camera1Enumerator sees them: one back and one front
// camera, named the way WebRTC names them.
package com.obmebex.standin.twilio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import tvi.webrtc.Camera1Enumerator;

@Implements(Camera1Enumerator.class)
public class ShadowCamera1Enumerator {
    public static final String BACK = "Camera 0, Facing back, Orientation 90";
    public static final String FRONT = "Camera 1, Facing front, Orientation 270";

    @Implementation
    public String[] getDeviceNames() { return new String[] {BACK, FRONT}; }

    @Implementation
    public boolean isFrontFacing(String deviceName) { return FRONT.equals(deviceName); }

    @Implementation
    public boolean isBackFacing(String deviceName) { return BACK.equals(deviceName); }
}
