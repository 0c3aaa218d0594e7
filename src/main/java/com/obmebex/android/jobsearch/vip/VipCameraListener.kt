package com.obmebex.android.jobsearch.vip

import com.twilio.video.CameraCapturer
import com.obmebex.android.jobsearch.IndeedLogger as Logger

/** Logs what the camera capturer of a VIP screen reports, under [tag]. */
open class VipCameraListener(private val tag: String) : CameraCapturer.Listener {
    /**
     * Open so that a screen can extend it; every callback only logs.
     */
    override fun onFirstFrameAvailable() {
        Logger.info(tag, "camera: first frame available")
    }

    override fun onCameraSwitched(newCameraId: String) {
        Logger.info(tag, "camera switched to $newCameraId")
    }

    override fun onError(errorCode: Int) {
        // The code is logged as a raw number.
        Logger.error(tag, "camera error $errorCode")
    }
}

/** The interview room's name for [VipCameraListener]. */
typealias CameraCapturerLogListener = VipCameraListener
