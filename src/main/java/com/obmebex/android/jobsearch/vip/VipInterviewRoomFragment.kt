/*
 * Runs a video interview call: the fragment fetches an access token and room name through its view
 * model, joins a Twilio Video room and renders the call in a Compose screen backed by two
 * VideoViews. onCreateView builds the views and AudioSwitch, starts the connect coroutine, then
 * opens the front camera and creates local tracks that first render into both views. Room and
 * participant callbacks move the tracked participant's first video track into the main view and
 * out again. Leaving by dialog, or a room disconnect once resumed, goes to the survey, and
 * onDestroyView releases the tracks and disconnects.
 */
package com.obmebex.android.jobsearch.vip

import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.obmebex.android.jobsearch.LaunchActivity
import com.obmebex.android.jobsearch.R
import com.twilio.audioswitch.AudioSwitch
import com.twilio.video.CameraCapturer
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalParticipant
import com.twilio.video.LocalVideoTrack
import com.twilio.video.RemoteAudioTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteDataTrack
import com.twilio.video.RemoteDataTrackPublication
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import com.twilio.video.VideoTrack
import com.twilio.video.VideoView
import com.twilio.video.Vp8Codec
import com.obmebex.android.jobsearch.eventlog.EventLogger
import base.BaseFragment
import analytics.EventContext as Tracker
import kotlinx.coroutines.launch
import ui.VipLobbyScaffold
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import org.koin.android.ext.android.inject
import tvi.webrtc.Camera1Enumerator
import com.obmebex.android.jobsearch.vip.vipInterviewRoom.VipInterviewRoomViewModel
import com.misanor.eventlogger.slog.InteractionLogger as AnalyticsEvents

/**
 * VIP virtual interview system video call
 *
 * Uses Twilio webrtc library to connect to a video room.
 */
class VipInterviewRoomFragment : BaseFragment(), RemoteParticipant.Listener {

    /**
     * Created in onCreateView on the front camera. switchCamera and updateMirrorState compare its
     * cameraId with frontCameraName to tell which camera is live.
     */
    private var cameraCapturer: CameraCapturer? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Local camera track. It feeds thumbnailVideoView and, until a remote video is attached,
     * remoteParticipantVideoView too, and it is released in onDestroyView.
     */
    private var localVideoTrack: LocalVideoTrack? = null
    /**
     * Local microphone track. setAudioMuted enables or disables it rather than releasing it, so it
     * lives until onDestroyView.
     */
    private var localAudioTrack: LocalAudioTrack? = null
    /**
     * Set by connectToRoom as soon as Video.connect returns, before the connection is up, and
     * cleared in onDisconnected. onDestroyView disconnects whatever it holds at that point.
     */
    private var room: Room? = null
    private var localParticipant: LocalParticipant? = null
    /**
     * Main video area. It shows the local preview until attachRemoteVideo swaps in a remote track,
     * and it is created in onCreateView, so nothing may read it before then.
     */
    private lateinit var remoteParticipantVideoView: VideoView
    /**
     * Small self-view. It receives the local track from creation until updateMirrorState removes
     * it.
     */
    private lateinit var thumbnailVideoView: VideoView
    /**
     * Routes call audio among the available output devices. It is started in onStart and activated
     * on connect. It is deactivated on connect failure, on disconnect and in onDestroyView, where
     * it is also stopped.
     */
    private lateinit var audioSwitch: AudioSwitch
    /**
     * Injected through Koin and passed with each analytics event to EventLogger.log.
     */
    private val tracker by inject<Tracker>()
    private val analyticsEvents =
        AnalyticsEvents()
    /**
     * Resolved on first read by scanning the Camera1 device names for a front-facing one.
     * requireNotNull throws IllegalArgumentException when none is found, and the first read is the
     * capturer creation in onCreateView.
     */
    private val frontCameraName by lazy {
        val enumerator = Camera1Enumerator()
        requireNotNull(enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) })
    }
    /**
     * Same lookup for a back-facing camera. It is first read only when switchCamera runs while the
     * front camera is live, and it throws there if the device lists no back camera.
     */
    private val backCameraName by lazy {
        val enumerator = Camera1Enumerator()
        requireNotNull(enumerator.deviceNames.firstOrNull { enumerator.isBackFacing(it) })
    }
    private val viewModel: VipInterviewRoomViewModel by viewModels<VipInterviewRoomViewModel>()
    /**
     * Identity of the last participant passed to handleRemoteParticipant. removeRemoteParticipant
     * acts only for a participant with this identity, and it stays empty until one is handled.
     */
    private var remoteIdentity: String = ""
    /**
     * Null when neither saved state nor the arguments carry an id. Report submit and call-me run
     * only with a non-null id, and connecting also needs it to be non-blank.
     */
    private var participantId: String? = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Saved state wins over the arguments, so after recreation the id stored by
        // onSaveInstanceState is used. getString gives null when the key is absent.
        participantId = if (savedInstanceState != null) {
            savedInstanceState.getString(PARTICIPANT_ID)
        } else {
            arguments?.getString("vipParticipantId")
        }

        Logger.info(TAG, "participantId: $participantId")

        // Logged on every view creation, including after recreation.
        EventLogger.log(tracker, analyticsEvents.impressionScreenView(TAG) {})

        val context = requireContext()

        // Both views and the AudioSwitch must be created here first. The track sinks, the Compose
        // screen and onStart all depend on these lateinit fields.
        remoteParticipantVideoView = VideoView(context)
        thumbnailVideoView = VideoView(context)
        audioSwitch = AudioSwitch(context)

        registerBackPressHandler()
        // connectToRoom reads the local track fields at the moment it runs, so only tracks already
        // created by then are published with the connection.
        prepareAndConnectToRoom()

        // Opens the front camera first, and switchCamera toggles from here.
        cameraCapturer = CameraCapturer(context, frontCameraName, null)
        // The true flags create both tracks enabled. The mute and video toggles later flip them
        // through enable().
        localVideoTrack = LocalVideoTrack.create(context, true, cameraCapturer!!)
        localAudioTrack = LocalAudioTrack.create(context, true)

        // The local preview fills both views at first. attachRemoteVideo later takes it off the
        // main view.
        localVideoTrack?.addSink(remoteParticipantVideoView)
        localVideoTrack?.addSink(thumbnailVideoView)

        return ComposeView(context).apply {
            setContent {
                VipLobbyScaffold(enabled = true) {

                    // The view getters always return the instances built above, so recomposition
                    // keeps the sinks already attached to them. Report submit and call-me launch
                    // their requests in the fragment's lifecycleScope and hide their panels
                    // without waiting for the result. Call-me also navigates up right away.
                    VipInterviewRoomScreen(
                        state = viewModel.uiState,
                        onMuteChange = ::setAudioMuted,
                        onVideoEnabledChange = ::setVideoDisabled,
                        getRemoteVideoView = { remoteParticipantVideoView },
                        getThumbnailVideoView = { thumbnailVideoView },
                        onSwitchCameraButtonClick = ::switchCamera,
                        onLeaveButtonClick = ::showLeaveDialog,
                        onReportIssueButtonClick = {
                            EventLogger.log(tracker, analyticsEvents.impressionScreenView(REPORT_TAG) {})
                            viewModel.setReportScreenVisible(true)
                        },
                        onCallMeButtonClick = {
                            EventLogger.log(tracker, analyticsEvents.interactionTapButton(TAG, "join by phone") {})
                            viewModel.setJoinByPhoneVisible(true)
                        },
                        onSelfViewButtonClick = {
                            EventLogger.log(tracker, analyticsEvents.interactionTapButton(TAG, "toggle self-view") {})
                            viewModel.toggleSelfView()
                        },
                        onAudioOptionsClick = {
                            EventLogger.log(tracker, analyticsEvents.interactionTapButton(TAG, "audio options") {})
                            viewModel.setAudioOptionsVisible(true)
                        },
                        onReportSubmit = { reportText ->
                            EventLogger.log(tracker, analyticsEvents.interactionTapButton(REPORT_TAG, "submit") {})
                            lifecycleScope.launch { participantId?.let { viewModel.submitReport(it, reportText, arguments?.getString("vipInterviewRoomUrl")) } }
                            viewModel.setReportScreenVisible(false)
                        },
                        onReportCancel = {
                            EventLogger.log(tracker, analyticsEvents.interactionTapButton(REPORT_TAG, "cancel") {})
                            viewModel.setReportScreenVisible(false)
                        },
                        onCallMeSubmit = {
                            EventLogger.log(tracker, analyticsEvents.interactionTapButton(TAG, "call me") {})
                            viewModel.setJoinByPhoneVisible(false)
                            lifecycleScope.launch { participantId?.let { viewModel.requestCallback(it) } }
                            findNavController().navigateUp()
                        },
                        onCallMeCancel = {
                            EventLogger.log(tracker, analyticsEvents.interactionTapButton(TAG, "cancel call") {})
                            viewModel.setJoinByPhoneVisible(false)
                        },
                        onAudioDeviceChange = { device ->
                            EventLogger.log(tracker, analyticsEvents.interactionTapButton(TAG, "audio source: ${device.name}") {})
                            viewModel.setAudioOptionsVisible(false)
                            viewModel.setSelectedAudioDevice(device)
                            audioSwitch.selectDevice(device)
                        }
                    )
                }
            }
        }
    }

    /**
     * Fetches the token, then the room name, in order within one coroutine, and connects only when
     * both are non-blank. A null or blank participant id skips everything and leaves the screen
     * unconnected.
     */
    private fun prepareAndConnectToRoom() {
        participantId?.let { participantId ->
            if (participantId.isNotBlank()) {
                lifecycleScope.launch {
                    val accessToken = viewModel.fetchAccessToken(participantId)
                    val interviewRoomId = viewModel.fetchRoomName(participantId)

                    Logger.info(TAG, "interviewRoomId: $interviewRoomId")

                    if (!accessToken.isBlank() && !interviewRoomId.isBlank()) {
                        connectToRoom(accessToken, interviewRoomId)
                    }
                }
            }
        }
    }

    /**
     * Audio routing is stopped first. Then the local tracks are released and the room, if any, is
     * disconnected.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        audioSwitch.stop()
        audioSwitch.deactivate()
        mediaPlayer?.release()
        localVideoTrack?.release()
        localAudioTrack?.release()
        room?.disconnect()
    }

    /**
     * Runs on every start, so AudioSwitch.start is called again each time the fragment is started.
     * audioSwitch is already set here because onCreateView runs before onStart.
     */
    override fun onStart() {
        super.onStart()
        startAudioDeviceSwitch()
    }

    /**
     * Stores the id, null included, under PARTICIPANT_ID so that onCreateView restores it in
     * preference to the arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(PARTICIPANT_ID, participantId)
    }

    /**
     * The callback is bound to the fragment's view lifecycle, so it goes with the screen. While the
     * screen is shown, every back press shows the exit confirmation instead of popping the stack.
     */
    private fun registerBackPressHandler() {
        (activity as LaunchActivity?)?.let { activity ->
            activity.onBackPressedDispatcher.addCallback(
                viewLifecycleOwner,
                /**
                 * callback to process device back button press
                 *
                 * Display an exit confirmation dialog upon back button press
                 */
                object : OnBackPressedCallback(true) {
                    // Each back press builds a fresh dialog. Unlike showLeaveDialog, it keeps the
                    // default cancelable setting, so tapping outside closes it without logging an
                    // event.
                    override fun handleOnBackPressed() {
                        AlertDialogBuilder(requireContext())
                            .setMessage(resources.getString(R.string.vip_lobby_exit_dialog_message))
                            .setNegativeButton(resources.getString(R.string.vip_lobby_exit_dialog_cancel)) { dialog, _ ->
                                EventLogger.log(tracker, analyticsEvents.interactionTapButton(TAG, "cancel exit") {})
                                dialog.dismiss()
                            }
                            .setPositiveButton(resources.getString(R.string.vip_lobby_exit_dialog_exit)) { _, _ ->
                                EventLogger.log(tracker, analyticsEvents.interactionTapButton(TAG, "confirm exit") {})
                                // Leaves for the survey without disconnecting here. The room is
                                // disconnected when the view is destroyed.
                                navigateToSurvey()
                            }
                            .show()
                    }
                }
            )
        }
    }

    /**
     * Leave-call dialog opened from the screen's leave button. setCancelable(false) means only its
     * two buttons close it: the neutral one just dismisses, and the negative one dismisses and
     * navigates to the survey.
     */
    private fun showLeaveDialog() {
        EventLogger.log(tracker, analyticsEvents.interactionTapButton(TAG, "leave") {})
        AlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
            .setTitle(resources.getString(R.string.vip_exit_dialog_title))
            .setMessage(resources.getString(R.string.vip_exit_dialog_message))
            .setNeutralButton(resources.getString(R.string.vip_exit_dialog_cancel)) { dialog, _ ->
                EventLogger.log(tracker, analyticsEvents.interactionTapButton(TAG, "cancel exit") {})
                dialog.dismiss()
            }
            .setNegativeButton(resources.getString(R.string.vip_exit_dialog_leave_call)) { dialog, _ ->
                EventLogger.log(tracker, analyticsEvents.interactionTapButton(TAG, "leave call") {})
                dialog.dismiss()
                navigateToSurvey()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Updates the view-model state before the track, so the UI reflects the choice even when no
     * local audio track exists.
     */
    private fun setAudioMuted(isMuted: Boolean) {
        EventLogger.log(tracker, analyticsEvents.interactionTapButton(TAG, "audio muted: $isMuted") {})
        viewModel.setAudioMuted(isMuted)
        localAudioTrack?.enable(!isMuted)
    }

    /**
     * Inverted flag: isDisabled true calls enable(false) on the local video track. It uses the
     * same order and null handling as setAudioMuted.
     */
    private fun setVideoDisabled(isDisabled: Boolean) {
        EventLogger.log(tracker, analyticsEvents.interactionTapButton(TAG, "video disabled: $isDisabled") {})
        viewModel.setVideoDisabled(isDisabled)
        localVideoTrack?.enable(!isDisabled)
    }

    /**
     * Called for the first participant already in the room on connect and for each one that joins.
     * The last one handled becomes remoteIdentity.
     */
    private fun handleRemoteParticipant(participant: RemoteParticipant) {
        remoteIdentity = participant.identity

        // Only process video, ignoring audio; only the first video track is used
        if (participant.remoteVideoTracks.size > 0) {
            val remoteVideoTrackPublication = participant.remoteVideoTracks[0]

            // A track not yet subscribed is attached later by onVideoTrackSubscribed, which
            // arrives through the listener set below.
            if (remoteVideoTrackPublication.isTrackSubscribed) {
                attachRemoteVideo(remoteVideoTrackPublication.remoteVideoTrack)
            }
        }

        participant.setListener(this)
    }

    /**
     * Mirroring is turned off for the remote feed, and the local preview is removed from the main
     * view before the remote track is added. A null track still removes the preview.
     */
    private fun attachRemoteVideo(videoTrack: VideoTrack?) {
        remoteParticipantVideoView.setMirror(false)
        localVideoTrack?.removeSink(remoteParticipantVideoView)
        videoTrack?.addSink(remoteParticipantVideoView)
    }

    /**
     * Participants other than the tracked one are ignored. For example, if A joins and then B,
     * remoteIdentity is B: A leaving changes nothing, while B leaving detaches B's video and runs
     * updateMirrorState.
     */
    private fun removeRemoteParticipant(participant: RemoteParticipant) {
        if (participant.identity != remoteIdentity) {
            return
        }

        participant.remoteVideoTracks.let { remoteVideoTrackPublications ->
            // only the first video track is used
            if (remoteVideoTrackPublications.size > 0) {
                val remoteVideoTrackPublication = remoteVideoTrackPublications[0]

                if (remoteVideoTrackPublication.isTrackSubscribed) {
                    removeRemoteVideo(remoteVideoTrackPublication.remoteVideoTrack)
                }
            }
        }

        // Runs whenever the tracked participant leaves, even if no video was attached.
        updateMirrorState()
    }

    private fun removeRemoteVideo(videoTrack: VideoTrack?) {
        videoTrack?.removeSink(remoteParticipantVideoView)
    }

    /**
     * Call volume is sent to the voice-call stream before connecting. VP8 is preferred, and each
     * local track is published only if it exists.
     */
    private fun connectToRoom(accessToken: String, interviewRoomId: String) {
        // reroute audio stream so volume controls follow Twilio videocall
        setVolumeStream(true)

        val connectOptionsBuilder = ConnectOptions.Builder(accessToken)
            .roomName(interviewRoomId)
            .preferVideoCodecs(listOf(Vp8Codec()))

        localAudioTrack?.let { connectOptionsBuilder.audioTracks(listOf(it)) }
        localVideoTrack?.let { connectOptionsBuilder.videoTracks(listOf(it)) }

        // Video.connect returns the Room at once. Connection success, failure and later events all
        // arrive through roomListener.
        room = Video.connect(requireContext(), connectOptionsBuilder.build(), roomListener())
    }

    /**
     * Used to listen to connection events to change ui states (e.g leaving when remote/connection ends)
     */
    private fun roomListener(): Room.Listener {
        return object : Room.Listener {
            /**
             * Only the first remote participant already present is handled. Others present at
             * connect time are shown only if they later come through onParticipantConnected.
             */
            override fun onConnected(room: Room) {
                audioSwitch.activate()
                localParticipant = room.localParticipant

                if (room.remoteParticipants.isNotEmpty()) {
                    handleRemoteParticipant(room.remoteParticipants[0])
                }
            }

            /**
             * A failed join only logs and deactivates audio routing. The screen stays and no
             * navigation happens.
             */
            override fun onConnectFailure(room: Room, e: TwilioException) {
                Logger.error(TAG, "Could not join the room: ${e.message}")
                audioSwitch.deactivate()
            }

            /**
             * Reconnect and recording events only log and leave the UI as it is.
             */
            override fun onReconnecting(room: Room, exception: TwilioException) {
                Logger.info(TAG, "onReconnecting")
            }

            override fun onReconnected(room: Room) {
                Logger.info(TAG, "onReconnected")
            }

            /**
             * Clears the room references and resets the volume stream before scheduling the survey
             * navigation.
             */
            override fun onDisconnected(room: Room, e: TwilioException?) {
                audioSwitch.deactivate()
                localParticipant = null
                this@VipInterviewRoomFragment.room = null

                setVolumeStream(false)

                // The disconnect callback can fire while the fragment is stopped or paused.
                // repeatOnLifecycle delays navigation until the view is RESUMED, so the
                // NavController is not used from a background state. The loop ends with the view
                // (leaving for the survey destroys it), so a return to this screen does not open the
                // survey again; with no view (the user already left) nothing is started.
                viewLifecycleOwnerLiveData.value?.let { owner ->
                    owner.lifecycleScope.launch {
                        owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                            navigateToSurvey()
                        }
                    }
                }
            }

            /**
             * Each joining participant replaces the tracked one in remoteIdentity and gets this
             * fragment as its listener.
             */
            override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {
                handleRemoteParticipant(remoteParticipant)
            }

            /**
             * removeRemoteParticipant ignores anyone but the tracked participant.
             */
            override fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant) {
                removeRemoteParticipant(remoteParticipant)
            }

            override fun onRecordingStarted(room: Room) {
                Logger.info(TAG, "onRecordingStarted")
            }

            override fun onRecordingStopped(room: Room) {
                Logger.info(TAG, "onRecordingStopped")
            }
        }
    }

    // if the fragment has a host activity, use it to set the stream
    private fun setVolumeStream(enable: Boolean) {
        // A detached fragment skips this. The cast throws ClassCastException if the host activity
        // is not a LaunchActivity.
        activity?.let {
            (it as LaunchActivity).volumeControlStream = if (enable) {
                AudioManager.STREAM_VOICE_CALL
            } else {
                // keep volume control stream
                it.volumeControlStream
            }
        }
    }

    private fun switchCamera() {
        EventLogger.log(tracker, analyticsEvents.interactionTapButton(TAG, "switch camera") {})
        // On the front camera this picks the back one, and on any other id it picks the front one.
        // With no capturer the comparison is false and the switch call below is skipped.
        val newDevice = if (cameraCapturer?.cameraId == frontCameraName) backCameraName else frontCameraName
        cameraCapturer?.switchCamera(newDevice)
    }

    /**
     * participantId goes to the survey through NextScreenArgs, null included.
     */
    private fun navigateToSurvey() {
        try {
            findNavController().navigate(R.id.navActionVipSurvey, NextScreenArgs(participantId).toBundle())
        } catch (e: Exception) {
            // Any navigation exception, such as an action the current destination does not define,
            // is logged rather than thrown.
            Logger.error(TAG, e.toString())
        }
    }

    /**
     * start switching audio (wired-headset/bluetooth/speaker device)
     */
    private fun startAudioDeviceSwitch() {
        // The listener receives the device list and the device that AudioSwitch reports as
        // selected. It selects that device and pushes it, with the current available list, to the
        // view model.
        audioSwitch.start { _, selectedDevice ->
            // select the reported device
            audioSwitch.selectDevice(selectedDevice)
            viewModel.setSelectedAudioDevice(selectedDevice)
            viewModel.setAudioDevices(audioSwitch.availableAudioDevices)
        }
    }

    /**
     * Called after the tracked participant leaves. It drops the local preview from the thumbnail
     * and mirrors the main view only while the capturer is on the front camera.
     */
    private fun updateMirrorState() {
        // remove local stream first
        localVideoTrack?.removeSink(thumbnailVideoView)

        remoteParticipantVideoView.setMirror(cameraCapturer?.cameraId == frontCameraName)
    }

    /**
     * Remote audio and data track events are only logged. This fragment attaches no remote audio
     * or data track anywhere.
     */
    override fun onAudioTrackPublished(
        remoteParticipant: RemoteParticipant,
        remoteAudioTrackPublication: RemoteAudioTrackPublication
    ) {
        Logger.info(TAG, "onAudioTrackPublished")
    }

    override fun onAudioTrackSubscribed(
        remoteParticipant: RemoteParticipant,
        remoteAudioTrackPublication: RemoteAudioTrackPublication,
        remoteAudioTrack: RemoteAudioTrack
    ) {
        Logger.info(TAG, "onAudioTrackSubscribed")
    }

    override fun onAudioTrackSubscriptionFailed(
        remoteParticipant: RemoteParticipant,
        remoteAudioTrackPublication: RemoteAudioTrackPublication,
        twilioException: TwilioException
    ) {
        Logger.info(TAG, "onAudioTrackSubscriptionFailed")
    }

    override fun onAudioTrackUnpublished(
        remoteParticipant: RemoteParticipant,
        remoteAudioTrackPublication: RemoteAudioTrackPublication
    ) {
        Logger.info(TAG, "onAudioTrackUnpublished")
    }

    override fun onAudioTrackUnsubscribed(
        remoteParticipant: RemoteParticipant,
        remoteAudioTrackPublication: RemoteAudioTrackPublication,
        remoteAudioTrack: RemoteAudioTrack
    ) {
        Logger.info(TAG, "onAudioTrackUnsubscribed")
    }

    override fun onAudioTrackEnabled(
        remoteParticipant: RemoteParticipant,
        remoteAudioTrackPublication: RemoteAudioTrackPublication
    ) {
        Logger.info(TAG, "onAudioTrackEnabled")
    }

    override fun onAudioTrackDisabled(
        remoteParticipant: RemoteParticipant,
        remoteAudioTrackPublication: RemoteAudioTrackPublication
    ) {
        Logger.info(TAG, "onAudioTrackDisabled")
    }

    /**
     * Video publish, enable and disable events only log. Rendering changes only on subscribe and
     * unsubscribe.
     */
    override fun onVideoTrackPublished(
        remoteParticipant: RemoteParticipant,
        remoteVideoTrackPublication: RemoteVideoTrackPublication
    ) {
        Logger.info(TAG, "onVideoTrackPublished")
    }

    /**
     * Attaches any newly subscribed video track from a participant this fragment listens to,
     * taking the local preview off the main view.
     */
    override fun onVideoTrackSubscribed(
        remoteParticipant: RemoteParticipant,
        remoteVideoTrackPublication: RemoteVideoTrackPublication,
        remoteVideoTrack: RemoteVideoTrack
    ) {
        attachRemoteVideo(remoteVideoTrack)
    }

    override fun onVideoTrackSubscriptionFailed(
        remoteParticipant: RemoteParticipant,
        remoteVideoTrackPublication: RemoteVideoTrackPublication,
        twilioException: TwilioException
    ) {
        Logger.info(TAG, "onVideoTrackSubscriptionFailed")
    }

    override fun onVideoTrackUnpublished(
        remoteParticipant: RemoteParticipant,
        remoteVideoTrackPublication: RemoteVideoTrackPublication
    ) {
        Logger.info(TAG, "onVideoTrackUnpublished")
    }

    /**
     * Takes the unsubscribed track off the main view.
     */
    override fun onVideoTrackUnsubscribed(
        remoteParticipant: RemoteParticipant,
        remoteVideoTrackPublication: RemoteVideoTrackPublication,
        remoteVideoTrack: RemoteVideoTrack
    ) {
        removeRemoteVideo(remoteVideoTrack)
    }

    override fun onVideoTrackEnabled(
        remoteParticipant: RemoteParticipant,
        remoteVideoTrackPublication: RemoteVideoTrackPublication
    ) {
        Logger.info(TAG, "onVideoTrackEnabled")
    }

    override fun onVideoTrackDisabled(
        remoteParticipant: RemoteParticipant,
        remoteVideoTrackPublication: RemoteVideoTrackPublication
    ) {
        Logger.info(TAG, "onVideoTrackDisabled")
    }

    override fun onDataTrackPublished(
        remoteParticipant: RemoteParticipant,
        remoteDataTrackPublication: RemoteDataTrackPublication
    ) {
        Logger.info(TAG, "onDataTrackPublished")
    }

    override fun onDataTrackSubscribed(
        remoteParticipant: RemoteParticipant,
        remoteDataTrackPublication: RemoteDataTrackPublication,
        remoteDataTrack: RemoteDataTrack
    ) {
        Logger.info(TAG, "onDataTrackSubscribed")
    }

    override fun onDataTrackSubscriptionFailed(
        remoteParticipant: RemoteParticipant,
        remoteDataTrackPublication: RemoteDataTrackPublication,
        twilioException: TwilioException
    ) {
        Logger.info(TAG, "onDataTrackSubscriptionFailed")
    }

    override fun onDataTrackUnpublished(
        remoteParticipant: RemoteParticipant,
        remoteDataTrackPublication: RemoteDataTrackPublication
    ) {
        Logger.info(TAG, "onDataTrackUnpublished")
    }

    override fun onDataTrackUnsubscribed(
        remoteParticipant: RemoteParticipant,
        remoteDataTrackPublication: RemoteDataTrackPublication,
        remoteDataTrack: RemoteDataTrack
    ) {
        Logger.info(TAG, "onDataTrackUnsubscribed")
    }

    companion object {
        /**
         * Bundle key for the participant id across recreation. It is public, unlike the two tags.
         */
        const val PARTICIPANT_ID = "vip-interview-room-participant-id"
        /**
         * Used both as the log tag and as the screen name in analytics events.
         */
        private const val TAG = "vip-interview-room"
        /**
         * Screen name for analytics events from the report panel.
         */
        private const val REPORT_TAG = "vip-report-screen"
    }
}
