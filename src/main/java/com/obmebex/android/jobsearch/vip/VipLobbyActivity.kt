/*
 * Runs a lobby screen that checks camera and microphone access (plus Bluetooth connect on API 31
 * and up), then shows either a permission request screen or a live preview of local video and
 * audio. Once permissions are granted, the preview opens the back camera, creates local video and
 * audio tracks and feeds the video into a reused view, while AudioSwitch reports output devices to
 * the view model. In parallel, onCreate asks the view model for a staging room URL that the phone
 * number button later opens. Players and tracks are released in onDestroy.
 */
package com.obmebex.android.jobsearch.vip

import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.obmebex.android.jobsearch.BaseActivity
import com.obmebex.android.jobsearch.R
import com.twilio.audioswitch.AudioSwitch
import com.twilio.video.CameraCapturer
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalVideoTrack
import com.twilio.video.VideoView
import kotlinx.coroutines.launch
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import java.io.IOException
import tvi.webrtc.Camera1Enumerator
import ui.VipLobbyScaffold
import com.obmebex.android.jobsearch.vip.PermissionsSetupContent
import viplobby.SetupCameraAndMicContent
import com.obmebex.android.jobsearch.vip.VideoPreviewContent

class VipLobbyActivity : BaseActivity() {
    /**
     * The capturer and both tracks stay null until showVideoPreview runs, so every later use goes
     * through safe calls.
     */
    private var localVideoTrack: LocalVideoTrack? = null
    private var localAudioTrack: LocalAudioTrack? = null
    private var cameraCapturer: CameraCapturer? = null

    /**
     * Created once in onCreate and handed to Compose through a lambda, so recomposition reuses the
     * same view that the video track renders into.
     */
    private lateinit var twilioVideoView: VideoView
    private lateinit var audioSwitch: AudioSwitch
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Picks the first back-facing device on first access; requireNotNull throws
     * IllegalArgumentException if there is none, which surfaces inside showVideoPreview or
     * switchCamera.
     */
    private val backCameraName by lazy {
        Camera1Enumerator().let {
            requireNotNull(it.deviceNames.firstOrNull { deviceName -> it.isBackFacing(deviceName) })
        }
    }

    /**
     * Only read when switchCamera moves away from the back camera, so a device without a front
     * camera fails only at that point.
     */
    private val frontCameraName by lazy {
        Camera1Enumerator().let {
            requireNotNull(it.deviceNames.firstOrNull { deviceName -> it.isFrontFacing(deviceName) })
        }
    }

    private val lobbyViewModel by viewModels<VipLobbyViewModel>()
    /**
     * The empty default is overwritten in onCreate by the intent extra, which may be null.
     */
    private var participantId: String? = ""
    /**
     * Stays empty until the view model call completes, and openPhoneNumberWebView ignores taps
     * while it is blank.
     */
    private var phoneNumberUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        twilioVideoView = VideoView(this)
        audioSwitch = AudioSwitch(this)

        // Back presses finish the activity directly, without the exit confirmation dialog.
        registerBackHandler()
        if (hasRequiredPermissions()) {
            showVideoPreview()
        } else {
            showSetupCameraAndMic()
        }

        // fetch necessary data
        getInterviewStagingRoomUrl()
    }

    /**
     * A missing or blank participant id skips the fetch entirely; the coroutine belongs to
     * lifecycleScope, so it is cancelled if the activity is destroyed first.
     */
    private fun getInterviewStagingRoomUrl() {
        participantId = intent.getStringExtra(PARTICIPANT_ID)
        participantId?.let { id ->
            if (id.isNotBlank()) {
                lifecycleScope.launch {
                    phoneNumberUrl = lobbyViewModel.getStagingRoomUrl(id)
                }
            }
        }
    }

    private fun registerBackHandler() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finish()
                }
            },
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        audioSwitch.deactivate()
        mediaPlayer?.release()
        localVideoTrack?.release()
        localAudioTrack?.release()
    }

    /**
     * Ignores requestCode and grantResults and re-checks the full permission list instead, so a
     * partial grant leads to the settings screen.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (hasRequiredPermissions()) {
            // Starts AudioSwitch here as well as in onResume, so device updates begin as soon as
            // the preview appears.
            startAudioSwitch()
            showVideoPreview()
        } else {
            showPermissionsSetupScreen()
        }
    }

    override fun onResume() {
        super.onResume()
        startAudioSwitch()
    }

    private fun startAudioSwitch() {
        // The listener receives the device list and the selected device; both the selection and
        // AudioSwitch's current list are pushed to the view model.
        audioSwitch.start { _, selectedDevice ->
            lobbyViewModel.setSelectedAudioDevice(selectedDevice)
            lobbyViewModel.setAvailableAudioDevices(audioSwitch.availableAudioDevices)
        }
    }

    private fun showPermissionsSetupScreen() {
        setContent {
            VipLobbyScaffold(enabled = true) {
                PermissionsSetupContent(
                    onExit = { showExitDialog() },
                    onOpenSettings = { launchAppSettings() },
                )
            }
        }
    }

    private fun showVideoPreview() {
        // Always starts on the back camera; switchCamera compares against this name to decide
        // which way to flip.
        cameraCapturer = CameraCapturer(this, backCameraName, null)
        localVideoTrack = LocalVideoTrack.create(this, true, cameraCapturer!!)
        localAudioTrack = LocalAudioTrack.create(this, true)

        setContent {
            VipLobbyScaffold(enabled = true) {
                VideoPreviewContent(
                    uiState = lobbyViewModel.uiState,
                    onClose = { finish() },
                    onExit = { showExitDialog() },
                    onSwitchCamera = { switchCamera() },
                    onAudioEnabledChanged = { setAudioEnabled(isAudioEnabled = it) },
                    onVideoEnabledChanged = { setVideoEnabled(isVideoEnabled = it) },
                    onSelectAudioDevice = { audioSwitch.selectDevice(it) },
                    onPlayTestSound = { playTestSound() },
                    videoView = { twilioVideoView },
                    onOpenPhoneNumber = { openPhoneNumberWebView() },
                )
            }
        }
        // The sink is attached after setContent, so frames go to the same VideoView instance that
        // the preview composable displays.
        localVideoTrack?.addSink(twilioVideoView)
    }

    private fun hasRequiredPermissions(): Boolean {
        val requiredPermissions =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) { // Android 12+
                listOf(
                    VIDEO_PERMISSION,
                    AUDIO_PERMISSION,
                    BLUETOOTH_PERMISSION,
                )
            } else {
                listOf(
                    VIDEO_PERMISSION,
                    AUDIO_PERMISSION,
                )
            }

        return requiredPermissions.all { permission ->
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Only the permission dialog is shown from here; its outcome arrives in
     * onRequestPermissionsResult.
     */
    private fun showSetupCameraAndMic() {
        val permissionsToRequest =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) { // Android 12+
                arrayOf(
                    VIDEO_PERMISSION,
                    AUDIO_PERMISSION,
                    BLUETOOTH_PERMISSION,
                )
            } else {
                arrayOf(
                    VIDEO_PERMISSION,
                    AUDIO_PERMISSION,
                )
            }

        setContent {
            VipLobbyScaffold(enabled = true) {
                SetupCameraAndMicContent(
                    onClose = { finish() },
                    onExit = { showExitDialog() },
                    onRequestPermissions = {
                        ActivityCompat.requestPermissions(
                            this,
                            permissionsToRequest,
                            PERMISSION_REQUEST_CODE,
                        )
                    },
                )
            }
        }
    }

    private fun openPhoneNumberWebView() {
        if (phoneNumberUrl.isNotBlank()) {
            val intent = Intent(this, VipLobbyPhoneNumberWebViewActivity::class.java)
            // The receiving activity must read this same extra key.
            intent.putExtra("PHONE_NUMBER_URL_KEY", phoneNumberUrl)
            startActivity(intent)
        }
    }

    private fun launchAppSettings() {
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null),
            ),
        )
    }

    private fun playTestSound() {
        // Releasing the previous player before creating a new one means repeated taps never leave
        // more than one player alive.
        mediaPlayer?.release()
        mediaPlayer =
            MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes
                        .Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build(),
                )
            }

        try {
            // The descriptor is closed right after setDataSource, before prepare runs.
            val afd = resources.openRawResourceFd(R.raw.incoming)
            mediaPlayer?.let { mp ->
                if (mp.isPlaying) {
                    mp.stop()
                }
                mp.setDataSource(afd)
                afd.close()
                mp.prepare()
                mp.start()
            }
        } catch (e: IOException) {
            Logger.error("VipLobbyActivity", "error in playing test sound: $e")
        }
    }

    /**
     * Cancel only dismisses the dialog, while Exit finishes the activity.
     */
    private fun showExitDialog() {
        MaterialAlertDialogBuilder(this)
            .setMessage(resources.getString(R.string.vip_lobby_exit_dialog_message))
            .setNegativeButton(resources.getString(R.string.vip_lobby_exit_dialog_cancel)) { dialog, _ ->
                dialog.dismiss()
            }.setPositiveButton(resources.getString(R.string.vip_lobby_exit_dialog_exit)) { _, _ ->
                finish()
            }.show()
    }

    private fun switchCamera() {
        // Any camera id other than the back camera, including a null capturer, selects the back
        // camera; for example, on the front camera the next tap goes back to the back one.
        val newCameraName =
            if (cameraCapturer?.cameraId == backCameraName) {
                frontCameraName
            } else {
                backCameraName
            }
        cameraCapturer?.switchCamera(newCameraName)
    }

    /**
     * The view model state and the track are updated together, so the UI toggle and the real
     * microphone state stay in step; before the preview exists only the view model changes.
     */
    private fun setAudioEnabled(isAudioEnabled: Boolean) {
        lobbyViewModel.setAudioEnabled(isAudioEnabled)
        localAudioTrack?.enable(isAudioEnabled)
    }

    private fun setVideoEnabled(isVideoEnabled: Boolean) {
        lobbyViewModel.setVideoEnabled(isVideoEnabled)
        localVideoTrack?.enable(isVideoEnabled)
    }

    companion object {
        /**
         * Public so callers can put the participant id under this key when starting the activity.
         */
        const val PARTICIPANT_ID = "VIP_LOBBY_PARTICIPANT_ID"

        /**
         * Passed to requestPermissions, though the result handler never compares it.
         */
        private const val PERMISSION_REQUEST_CODE = 1000
        private const val VIDEO_PERMISSION = android.Manifest.permission.CAMERA
        private const val AUDIO_PERMISSION = android.Manifest.permission.RECORD_AUDIO
        private const val BLUETOOTH_PERMISSION = android.Manifest.permission.BLUETOOTH_CONNECT
    }
}
