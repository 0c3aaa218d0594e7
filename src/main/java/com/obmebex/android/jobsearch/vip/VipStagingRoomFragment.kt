/*
 * Shows the pre-call preview screen of a video interview lobby, where the user grants camera,
 * microphone and (on newer Android) Bluetooth access, sees a local camera preview, picks an audio
 * output, and continues into the interview room. The shared activity-scoped RsvpViewModel holds
 * the screen state: its uiState drives the Compose UI, and its flags (permission granted, muted,
 * video disabled, selected audio device) decide when local tracks are built and how they are
 * enabled. onCreateView must set participantId, the VideoView and the AudioSwitch before anything
 * else uses them. Local tracks are built only once permission is granted, by the permission
 * callback or by onResume after a return from settings, and onDestroyView releases them. Nearly
 * every user action logs an analytics event tagged with the rsvp UUID.
 */
package com.obmebex.android.jobsearch.vip

import analytics.EventContext
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import base.BaseFragment
import com.google.accompanist.themeadapter.material.MdcTheme
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.obmebex.android.jobsearch.LaunchActivity
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.eventlog.EventLogger
import com.obmebex.android.jobsearch.maingraph.MainGraphViewModel
import com.obmebex.android.jobsearch.vip.permissions.VipPermissions
import com.misanor.eventlogger.slog.InteractionLogger
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import com.twilio.video.CameraCapturer
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalVideoTrack
import com.twilio.video.VideoView
import kotlinx.coroutines.launch
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import org.koin.android.ext.android.inject
import tvi.webrtc.Camera1Enumerator
import java.io.IOException

class VipStagingRoomFragment : BaseFragment() {

    /**
     * PARTICIPANT_ID_KEY is the saved-state bundle key; the step and fragment names are screen
     * names passed to the analytics logger, and RSVP_UUID is the property key under which every
     * event carries the rsvp id.
     */
    private companion object {
        private const val PARTICIPANT_ID_KEY = "vip-lobby-participant-id"
        private const val VIP_STAGING_ROOM_FRAGMENT = "vip-staging-room-fragment"
        private const val VIP_LOBBY_STEP2_SETUP_ACCESS = "vip-lobby-step2-setup-access"
        private const val VIP_LOBBY_STEP2_SETUP_PERMISSIONS = "vip-lobby-step2-setup-permissions"
        private const val VIP_LOBBY_STEP2_STAGING_ROOM = "vip-lobby-step2-staging-room"
        private const val VIP_LOBBY_STEP2_ERROR = "vip-lobby-step2-error-screen"
        private const val RSVP_UUID = "rsvpUuid"
    }

    private val analyticsLogger by inject<EventContext>()
    private val interactionTracker = InteractionLogger()
    /**
     * Stays empty until fetchInterviewStagingRoomUrl completes; continueToStagingRoom treats a
     * blank value as an error rather than navigating.
     */
    private var interviewStagingRoomUrl = ""

    /**
     * Resolved on first access only, which happens on the first switch to the back camera;
     * requireNotNull throws IllegalArgumentException at that moment if no back-facing Camera1
     * device is listed.
     */
    private val backCameraId: String by lazy {
        val enumerator = Camera1Enumerator()
        requireNotNull(enumerator.deviceNames.firstOrNull { enumerator.isBackFacing(it) })
    }
    /**
     * Read whenever local tracks are created and on every camera switch, so a device with no
     * front-facing camera throws on the first track creation.
     */
    private val frontCameraId: String by lazy {
        val enumerator = Camera1Enumerator()
        requireNotNull(enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) })
    }

    /**
     * Registered as a field initializer, because registerForActivityResult must be called before
     * the fragment is created. The result map is ignored and VipPermissions is asked again, so
     * partial grants count as a denial.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ ->
        if (VipPermissions.hasAllPermissions()) {
            stagingViewModel.updatePermissionGranted(true)
            stagingViewModel.updateShowPermissionSettings(false)
            // Audio routing and local tracks start here after a grant in the dialog (onResume
            // starts them after a grant in settings); earlier calls from onCreateView or onResume
            // found no permission and did nothing.
            startAudioSwitch()
            createLocalTracks()
        } else {
            // A denial logs the permissions screen impression and switches the UI to the prompt
            // that leads to app settings.
            EventLogger.log(
                analyticsLogger,
                interactionTracker.impressionScreenView(VIP_LOBBY_STEP2_SETUP_PERMISSIONS) {
                    put(RSVP_UUID, stagingViewModel.rsvpUuid)
                },
            )
            stagingViewModel.updatePermissionGranted(false)
            stagingViewModel.updateShowPermissionSettings(true)
        }
    }

    /**
     * Both are set in onCreateView. cameraCapturer is set only when createLocalTracks runs with
     * permission, so switchCamera must not run before then.
     */
    private lateinit var twilioVideoView: VideoView
    private lateinit var cameraCapturer: CameraCapturer
    private var localVideoTrack: LocalVideoTrack? = null
    private var localAudioTrack: LocalAudioTrack? = null

    /**
     * Scoped to the activity, so this state outlives the fragment's view and is shared with other
     * fragments using the same model.
     */
    private val stagingViewModel: RsvpViewModel by activityViewModels()
    private val mainGraphViewModel: MainGraphViewModel by activityViewModels()

    private lateinit var audioSwitch: AudioSwitch
    private var mediaPlayer: MediaPlayer? = null

    // Tracks whether we sent the user to app settings and should re-check on return.
    private var awaitingPermissionSettings = false

    // Saved in onSaveInstanceState so it survives recreation.
    private lateinit var participantId: String

    /**
     * The pick is also stored in the view model, so startAudioSwitch keeps it when the device list
     * changes later.
     */
    private fun selectAudioDevice(audioDevice: AudioDevice) {
        EventLogger.log(analyticsLogger, interactionTracker.interactionTapButton(VIP_LOBBY_STEP2_STAGING_ROOM, "audio source: ${audioDevice.name}") {
            put(RSVP_UUID, stagingViewModel.rsvpUuid)
        })
        audioSwitch.selectDevice(audioDevice)
        stagingViewModel.updateSelectedAudioDevice(audioDevice)
    }

    /**
     * The flag is set before leaving the app so that onResume knows to re-check permissions on
     * return.
     */
    private fun openAppSettings() {
        awaitingPermissionSettings = true
        EventLogger.log(analyticsLogger, interactionTracker.interactionTapButton(VIP_LOBBY_STEP2_SETUP_PERMISSIONS, "open app settings") {
            put(RSVP_UUID, stagingViewModel.rsvpUuid)
        })
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // Assumes the host activity is LaunchActivity; any other host would throw
        // ClassCastException here.
        val uri = Uri.fromParts("package", (activity as LaunchActivity).packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    private fun playTestSound() {
        EventLogger.log(analyticsLogger, interactionTracker.interactionTapButton(VIP_LOBBY_STEP2_STAGING_ROOM, "play sound") {
            put(RSVP_UUID, stagingViewModel.rsvpUuid)
        })
        // A new player is created on every tap; the previous one is released first, and the last
        // one is released in onDestroyView.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer().apply {
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
            setAudioAttributes(audioAttributes)
        }
        try {
            // The raw resource descriptor is closed as soon as the player has taken it, and
            // prepare runs synchronously; only IOException is caught, so other playback errors
            // propagate.
            val assetFileDescriptor = resources.openRawResourceFd(R.raw.test_sound)
            mediaPlayer?.apply {
                if (isPlaying) stop()
                setDataSource(assetFileDescriptor)
                assetFileDescriptor.close()
                prepare()
                start()
            }
        } catch (ioe: IOException) {
            Logger.error(VIP_STAGING_ROOM_FRAGMENT, "error in playing test sound: $ioe")
        }
    }

    private fun requestPermissions() {
        EventLogger.log(analyticsLogger, interactionTracker.interactionTapButton(VIP_LOBBY_STEP2_STAGING_ROOM, "allow access") {
            put(RSVP_UUID, stagingViewModel.rsvpUuid)
        })
        // BLUETOOTH_CONNECT is requested only above Android R, i.e. API 31 and later, where it is
        // a runtime permission; the same test is passed to the UI as
        // isBluetoothPermissionRequired.
        val permissions = buildList {
            add(android.Manifest.permission.CAMERA)
            add(android.Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                add(android.Manifest.permission.BLUETOOTH_CONNECT)
            }
        }
        permissionLauncher.launch(permissions.toTypedArray())
    }

    private fun navigateBack() {
        mainGraphViewModel.exitVipLobby(findNavController())
    }

    /**
     * Cancel only dismisses; confirm leaves the whole lobby through the main graph view model,
     * unlike the back button, which just pops one destination.
     */
    private fun showExitDialog() {
        EventLogger.log(analyticsLogger, interactionTracker.interactionTapButton(VIP_STAGING_ROOM_FRAGMENT, "exit") {
            put(RSVP_UUID, stagingViewModel.rsvpUuid)
        })
        MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogStyle)
            .setMessage(getString(R.string.vip_exit_dialog_message))
            .setNegativeButton(getString(R.string.vip_exit_dialog_cancel)) { dialogInterface, _ ->
                EventLogger.log(
                    analyticsLogger,
                    interactionTracker.interactionTapButton(VIP_STAGING_ROOM_FRAGMENT, "cancel exit") {
                        put(RSVP_UUID, stagingViewModel.rsvpUuid)
                    },
                )
                dialogInterface.dismiss()
            }
            .setPositiveButton(getString(R.string.vip_exit_dialog_confirm)) { _, _ ->
                EventLogger.log(
                    analyticsLogger,
                    interactionTracker.interactionTapButton(VIP_STAGING_ROOM_FRAGMENT, "confirm exit") {
                        put(RSVP_UUID, stagingViewModel.rsvpUuid)
                    },
                )
                navigateBack()
            }
            .show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The saved-state copy is read first so a recreated fragment keeps its id, then the
        // navigation argument; with neither, view creation fails with IllegalArgumentException.
        val participantId = savedInstanceState?.getString(PARTICIPANT_ID_KEY) ?: arguments?.getString("vipStagingRoomParticipantId") ?: throw IllegalArgumentException("VIP participantId is null")
        Logger.info(VIP_STAGING_ROOM_FRAGMENT, "participantId: $participantId")
        this.participantId = participantId
        twilioVideoView = VideoView(requireContext())
        audioSwitch = AudioSwitch(requireContext())
        // Must follow the assignment above, since the fetch reads participantId.
        fetchInterviewStagingRoomUrl()

        val hasPermissions = VipPermissions.hasAllPermissions()
        stagingViewModel.updatePermissionGranted(hasPermissions)
        // An absent argument becomes an empty rsvp id; it is set here before the impression below
        // reads it.
        stagingViewModel.updateRsvpUuid(arguments?.getString("vipRsvpUuid") ?: "")

        // The permission snapshot decides which screen is logged: the staging room when everything
        // is granted, otherwise the setup-access step.
        EventLogger.log(analyticsLogger, interactionTracker.impressionScreenView(if (hasPermissions) VIP_LOBBY_STEP2_STAGING_ROOM else VIP_LOBBY_STEP2_SETUP_ACCESS) {
            put(RSVP_UUID, stagingViewModel.rsvpUuid)
        })
        return showLobbyUI()
    }

    private fun showLobbyUI() = ComposeView(requireContext()).apply {
        setContent {
            MdcTheme(setDefaultFontFamily = true) {
                // getVideoView always returns the same VideoView built in onCreateView, which is
                // the sink the local video track is attached to.
                StagingRoomContentUI(
                    state = stagingViewModel.uiState,
                    onBackButtonClick = {
                        EventLogger.log(
                            analyticsLogger,
                            interactionTracker.interactionTapButton(VIP_STAGING_ROOM_FRAGMENT, "back button") {
                                put(RSVP_UUID, stagingViewModel.rsvpUuid)
                            },
                        )
                        findNavController().popBackStack()
                    },
                    onExitClick = { showExitDialog() },
                    onSwitchCameraClick = { switchCamera() },
                    onAudioMuteClick = { isMuted -> applyAudioMuted(isMuted) },
                    onVideoDisabledClick = { isDisabled -> applyVideoDisabled(isDisabled) },
                    onAudioDeviceClick = { audioDevice -> selectAudioDevice(audioDevice) },
                    onPlaySoundClick = { playTestSound() },
                    getVideoView = { twilioVideoView },
                    onContinueClick = { continueToStagingRoom() },
                    onOpenSettingsClick = { openAppSettings() },
                    onAllowAccessClick = { requestPermissions() },
                    onTryAgainClick = { retryConnection() },
                    isBluetoothPermissionRequired = Build.VERSION.SDK_INT > Build.VERSION_CODES.R,
                )
            }
        }
        // Called while building the view; it does nothing until permission is granted, in which
        // case the permission callback (or onResume, after settings) creates the tracks instead.
        createLocalTracks()
    }

    /**
     * The view model is updated even when no track exists yet; applyTrackStates later copies that
     * choice onto tracks created afterwards.
     */
    private fun applyAudioMuted(isMuted: Boolean) {
        EventLogger.log(
            analyticsLogger,
            interactionTracker.interactionTapButton(VIP_LOBBY_STEP2_STAGING_ROOM, "audio muted: $isMuted") {
                put(RSVP_UUID, stagingViewModel.rsvpUuid)
            },
        )
        stagingViewModel.updateAudioMuted(isMuted)
        localAudioTrack?.enable(!isMuted)
    }

    private fun applyVideoDisabled(isVideoDisabled: Boolean) {
        EventLogger.log(
            analyticsLogger,
            interactionTracker.interactionTapButton(VIP_LOBBY_STEP2_STAGING_ROOM, "video disabled: $isVideoDisabled") {
                put(RSVP_UUID, stagingViewModel.rsvpUuid)
            },
        )
        stagingViewModel.updateVideoDisabled(isVideoDisabled)
        localVideoTrack?.enable(!isVideoDisabled)
    }

    /** Align Twilio track enabled states with the view model state. */
    private fun applyTrackStates() {
        localVideoTrack?.enable(!stagingViewModel.uiState.isVideoDisabled)
        localAudioTrack?.enable(!stagingViewModel.uiState.isAudioMuted)
    }

    /**
     * Clears the error, marks permission as granted and fetches the URL again; the ready flag is
     * raised only when the new fetch finishes.
     */
    private fun retryConnection() {
        EventLogger.log(
            analyticsLogger,
            interactionTracker.interactionTapButton(VIP_LOBBY_STEP2_ERROR, "try again") {
                put(RSVP_UUID, stagingViewModel.rsvpUuid)
            },
        )
        stagingViewModel.updateShowError(false)
        stagingViewModel.updatePermissionGranted(true)
        fetchInterviewStagingRoomUrl()
    }

    /**
     * The callback receives the current device list on each change, and the second argument is
     * ignored. For example, with [Earpiece, Speakerphone, Bluetooth] and nothing selected, the
     * case-insensitive match picks Speakerphone. After the user picks Bluetooth, that choice stays
     * while it is listed and falls back to Speakerphone once it disappears.
     */
    private fun startAudioSwitch() {
        audioSwitch.start { audioDevices, _ ->
            try {
                val defaultDevice =
                    audioDevices.firstOrNull { it.name.startsWith("Speakerphone", true) }
                // A device the user already picked is kept while it is listed; the speakerphone
                // default is used when nothing is selected yet or the pick is gone, and may itself
                // be null if no such device is listed.
                if (stagingViewModel.uiState.selectedAudioDevice !in audioDevices) {
                    stagingViewModel.updateSelectedAudioDevice(defaultDevice)
                }
                audioSwitch.selectDevice(
                    stagingViewModel.uiState.selectedAudioDevice ?: defaultDevice,
                )
                stagingViewModel.updateAudioDevices(audioDevices)
            } catch (e: Exception) {
                // Any failure while choosing a device is logged and swallowed, so the device list
                // in the view model is then not updated for that change.
                Logger.error(VIP_STAGING_ROOM_FRAGMENT, "Exception in assigning an audio device: $e")
            }
        }
    }

    /**
     * Every call with permission builds a new front-camera capturer and new enabled tracks,
     * replacing the current references. The preview is mirrored because it shows the front camera.
     */
    private fun createLocalTracks() {
        if (stagingViewModel.uiState.isPermissionGranted) {
            cameraCapturer = CameraCapturer(requireContext(), frontCameraId, VipCameraListener(VIP_STAGING_ROOM_FRAGMENT))
            localVideoTrack = LocalVideoTrack.create(requireContext(), true, cameraCapturer)
            twilioVideoView.setMirror(true)
            localVideoTrack?.addSink(twilioVideoView)
            localAudioTrack = LocalAudioTrack.create(requireContext(), true)
        }
    }

    /**
     * A blank URL, whether the fetch has not finished or returned nothing, shows the error screen;
     * otherwise the URL, rsvp id and participant id go to the interview room as navigation
     * arguments.
     */
    private fun continueToStagingRoom() {
        EventLogger.log(
            analyticsLogger,
            interactionTracker.interactionTapButton(VIP_LOBBY_STEP2_STAGING_ROOM, "continue") {
                put(RSVP_UUID, stagingViewModel.rsvpUuid)
            },
        )
        if (interviewStagingRoomUrl.isBlank()) {
            EventLogger.log(analyticsLogger, interactionTracker.impressionScreenView(VIP_LOBBY_STEP2_ERROR) { put(RSVP_UUID, stagingViewModel.rsvpUuid) })
            stagingViewModel.updateShowError(true)
        } else {
            findNavController().navigate(
                R.id.vipVideoInterviewRoomFragment,
                VipInterviewRoomFragmentArgs(interviewStagingRoomUrl, stagingViewModel.rsvpUuid, participantId).toBundle(),
            )
        }
    }

    /**
     * The flag is cleared before checking, so one return from settings is handled once. Audio
     * routing and track states are reapplied on every resume, not only after settings.
     */
    override fun onResume() {
        super.onResume()
        if (awaitingPermissionSettings) {
            awaitingPermissionSettings = false
            if (VipPermissions.hasAllPermissions()) {
                // Permissions were granted in system settings: the preview starts as after a
                // grant in the dialog (audio routing starts below).
                stagingViewModel.updateShowPermissionSettings(false)
                stagingViewModel.updatePermissionGranted(true)
                createLocalTracks()
            } else {
                // Show the Android system permission dialog
                requestPermissions()
            }
        }
        startAudioSwitch()
        applyTrackStates()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the participant id across process death and configuration change; read back first
        // in onCreateView. A fragment restored on the back stack has no view yet, so no id;
        // onCreateView then reads the arguments again.
        if (::participantId.isInitialized) outState.putString(PARTICIPANT_ID_KEY, participantId)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // audioSwitch and the view were created in onCreateView, so this pairs with that call;
        // track references are released but not cleared.
        audioSwitch.deactivate()
        mediaPlayer?.release()
        localVideoTrack?.release()
        localAudioTrack?.release()
    }

    /**
     * A blank id skips the fetch, leaving the URL blank so that Continue shows the error screen.
     * The coroutine runs in the fragment's lifecycleScope, so it is cancelled when the fragment is
     * destroyed, not when its view is.
     */
    private fun fetchInterviewStagingRoomUrl() {
        if (!participantId.isBlank()) {
            lifecycleScope.launch {
                interviewStagingRoomUrl = stagingViewModel.getStagingRoomUrl(participantId)
                Logger.info(VIP_STAGING_ROOM_FRAGMENT, "interviewStagingRoomUrl: $interviewStagingRoomUrl")
                stagingViewModel.updateUrlReady(true)
            }
        }
    }

    private fun switchCamera() {
        EventLogger.log(analyticsLogger, interactionTracker.interactionTapButton(VIP_LOBBY_STEP2_STAGING_ROOM, "switch camera") {
            put(RSVP_UUID, stagingViewModel.rsvpUuid)
        })
        // Toggles between the two cameras by comparing the capturer's current id with the front
        // id; anything other than the front camera switches back to the front.
        val cameraId = if (cameraCapturer.cameraId == frontCameraId) backCameraId else frontCameraId
        cameraCapturer.switchCamera(cameraId)
    }

}
