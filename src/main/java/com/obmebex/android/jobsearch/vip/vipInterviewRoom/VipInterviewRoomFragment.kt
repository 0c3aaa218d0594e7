/*
 * Runs a live video interview with a side chat and ends by moving to the feedback screen.
 * onCreateView reads the participant id and hosts the Compose UI. onViewCreated builds the audio
 * switch, the front camera, and the local audio and video tracks, applies the preferences held in
 * the activity-scoped RsvpViewModel, and launches the coroutine that prepares the room. The video
 * room (connectToRoom and roomListener) fills VipInterviewRoomViewModel with the remote
 * participant and the call-ended state. The chat path runs createConversationsClient, then
 * fetchConversation once the client is synchronized, then get, create or join, and
 * conversationListener then feeds ChatViewModel with messages and unread counts. Both the
 * back-press dialog and the leave dialog end in navigateToNext, which calls releaseResources
 * before navigating; onDestroyView calls releaseResources as well.
 */
package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import base.BaseFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import android.content.res.Configuration
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.accompanist.themeadapter.material.MdcTheme
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.eventlog.EventLogger
import com.obmebex.android.jobsearch.vip.CameraCapturerLogListener
import com.obmebex.android.jobsearch.vip.NextScreenArgs
import com.obmebex.android.jobsearch.vip.RsvpViewModel
import com.obmebex.android.jobsearch.vip.vipchat.ChatViewModel
import com.obmebex.android.jsmappservices.webview.WebViewLauncher
import com.misanor.eventlogger.slog.InteractionEvent
import com.misanor.eventlogger.slog.InteractionLogger
import analytics.EventContext
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import com.twilio.conversations.CallbackListener
import com.twilio.conversations.Conversation
import com.twilio.conversations.ConversationListener
import com.twilio.conversations.ConversationsClient
import com.twilio.conversations.ConversationsClientListener
import com.twilio.conversations.Message
import com.twilio.conversations.Participant
import com.twilio.conversations.StatusListener
import com.twilio.conversations.User
import com.twilio.util.ErrorInfo
import com.twilio.video.CameraCapturer
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalVideoTrack
import com.twilio.video.RemoteParticipant
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import org.koin.android.ext.android.inject
import tvi.webrtc.Camera1Enumerator
import kotlinx.coroutines.launch

@Suppress("TooManyFunctions")
class VipInterviewRoomFragment : BaseFragment() {
    /**
     * Opened on the front camera in onViewCreated; switchCamera compares its cameraId with
     * frontCameraId to choose the other side.
     */
    private var cameraCapturer: CameraCapturer? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Created enabled in onViewCreated and passed to the room in connectToRoom. It is disabled in
     * onPause while connected and enabled again in onResume unless the user turned the camera off.
     */
    internal var localVideoTrack: LocalVideoTrack? = null
    /**
     * Its enabled state is always the inverse of the muted flag given to setAudioMuted.
     */
    private var localAudioTrack: LocalAudioTrack? = null

    internal val eventContext: EventContext by inject()
    /**
     * Assigned by connectToRoom and set back to null in roomListener.onDisconnected, so null means
     * no active room. onPause and onResume also require the CONNECTED state before they touch the
     * video track.
     */
    internal var room: Room? = null
    /**
     * Set only in the success callback of ConversationsClient.create. While it is null,
     * fetchConversation does nothing.
     */
    internal var conversationsClient: ConversationsClient? = null
    /**
     * Holds the chat conversation found or created by fetchConversation or createConversation.
     * Every use goes through ?., so chat actions before it is set do nothing.
     */
    private var conversation: Conversation? = null
    /**
     * Assigned in onViewCreated. startAudioSwitch (from onResume) and releaseResources both rely
     * on that having happened first.
     */
    private lateinit var audioSwitch: AudioSwitch
    internal val eventLogger = InteractionLogger()

    /**
     * Set in onCreateView from saved state or the arguments. onSaveInstanceState writes it only
     * after checking that it is initialized.
     */
    internal lateinit var participantId: String
    /**
     * Lazy, so the camera list is read on first use, which is onViewCreated for the front camera
     * and switchCamera for the back one. Each lookup throws if the device has no camera facing
     * that way.
     */
    private val frontCameraId by lazy { findFrontCameraId() }
    private val backCameraId by lazy { findBackCameraId() }

    // The page after the interview, from the backend once the room is prepared ("" until then).
    internal var nextUrl: String = ""
    /**
     * Copied from chatViewModel's conversationName in createConversationsClient and used as the
     * key for both getConversation and createConversation.
     */
    internal var conversationUniqueName: String = ""

    internal val callViewModel: VipInterviewRoomViewModel by viewModels()
    internal val chatViewModel: ChatViewModel by viewModels()
    /**
     * Scoped to the activity, so the rsvp uuid and the mute, camera and audio-device preferences
     * are shared with other fragments of that activity.
     */
    internal val rsvpViewModel: RsvpViewModel by activityViewModels()

    /**
     * Only two callbacks act. A completed synchronization starts the conversation lookup, and an
     * expiring token launches UpdateTokenCoroutine. All other events are ignored.
     */
    private val clientListener =
        object : ConversationsClientListener {
            override fun onConversationAdded(conversation: Conversation) {}

            override fun onConversationUpdated(
                conversation: Conversation,
                reason: Conversation.UpdateReason,
            ) {}

            override fun onConversationDeleted(conversation: Conversation) {}

            override fun onConversationSynchronizationChange(conversation: Conversation) {}

            override fun onError(errorInfo: ErrorInfo) {}

            override fun onUserUpdated(
                user: User,
                reason: User.UpdateReason,
            ) {}

            override fun onUserSubscribed(user: User) {}

            override fun onUserUnsubscribed(user: User) {}

            // This is the only caller of fetchConversation, so the conversation is never looked up
            // before the client has finished synchronizing.
            override fun onClientSynchronization(status: ConversationsClient.SynchronizationStatus) {
                if (status == ConversationsClient.SynchronizationStatus.COMPLETED) {
                    fetchConversation()
                }
            }

            override fun onNewMessageNotification(
                conversationSid: String,
                messageSid: String,
                messageIndex: Long,
            ) {}

            override fun onAddedToConversationNotification(conversationSid: String) {}

            override fun onRemovedFromConversationNotification(conversationSid: String) {}

            override fun onNotificationSubscribed() {}

            override fun onNotificationFailed(errorInfo: ErrorInfo) {}

            override fun onConnectionStateChange(state: ConversationsClient.ConnectionState) {}

            override fun onTokenExpired() {}

            override fun onTokenAboutToExpire() {
                // Runs in lifecycleScope, so a token refresh still in progress is cancelled when
                // the fragment is destroyed.
                lifecycleScope.launch(block = UpdateTokenCoroutine(this@VipInterviewRoomFragment))
            }
        }

    /**
     * Attached to the conversation once the user is a participant. Each new message goes to
     * onMessageReceived.
     */
    internal val conversationListener =
        object : ConversationListener {
            override fun onMessageAdded(message: Message) {
                onMessageReceived(message)
            }

            override fun onMessageUpdated(
                message: Message,
                reason: Message.UpdateReason,
            ) {}

            override fun onMessageDeleted(message: Message) {}

            // Adds, updates and deletions all run the same full sync for this fragment's
            // participantId rather than using the participant passed in.
            override fun onParticipantAdded(participant: Participant) {
                onSyncParticipantInfo()
            }

            override fun onParticipantUpdated(
                participant: Participant,
                reason: Participant.UpdateReason,
            ) {
                onSyncParticipantInfo()
            }

            override fun onParticipantDeleted(participant: Participant) {
                onSyncParticipantInfo()
            }

            override fun onTypingStarted(
                conversation: Conversation,
                participant: Participant,
            ) {}

            override fun onTypingEnded(
                conversation: Conversation,
                participant: Participant,
            ) {}

            override fun onSynchronizationChanged(conversation: Conversation) {}
        }

    /**
     * Called when the user picks a device in the audio options. The tap is logged first so the
     * previousAudioDevice property can still read the old selection. After that the options are
     * hidden, the choice is stored, and audio is routed to it.
     */
    internal fun selectAudioDevice(audioDevice: AudioDevice) {
        EventLogger.log(
            eventContext,
            eventLogger.interactionTapOption(
                "vip-interview-room-audio-options-dialog",
                audioDevice.name,
            ) { logAudioOptionTap(this) },
        )
        lifecycleScope.launch(block = AudioDeviceSelectionCoroutine())

        callViewModel.setAudioOptionsVisible(false)
        callViewModel.setSelectedAudioDevice(audioDevice)
        audioSwitch.selectDevice(audioDevice)
    }

    /**
     * Records the device chosen before this tap (an empty string when none was chosen) and the
     * rsvp uuid.
     */
    private fun logAudioOptionTap(builder: InteractionEvent.Builder) {
        with(builder) {
            addProperty("previousAudioDevice", callViewModel.uiState.selectedAudioDevice?.name ?: "")
            addProperty(
                "rsvpUuid",
                rsvpViewModel.rsvpUuid,
            )
        }
    }

    /**
     * Tied to viewLifecycleOwner, so the callback goes away with the view. It is enabled from the
     * start, so back never leaves the screen directly; it shows a confirmation dialog instead.
     * Cancel only dismisses the dialog, while confirm goes through navigateToNext and so releases
     * the media first.
     */
    private fun setupBackPressCallback() {
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    AlertDialogBuilder(requireContext())
                        .setMessage(resources.getString(R.string.vip_interview_room_exit_message))
                        .setNegativeButton(
                            resources.getString(R.string.vip_interview_room_exit_cancel),
                        ) { dialog, _ ->
                            EventLogger.log(
                                eventContext,
                                eventLogger.interactionTapButton(
                                    "vip-interview-room",
                                    "cancelExit",
                                ) {
                                    addProperty("rsvpUuid", rsvpViewModel.rsvpUuid)
                                },
                            )
                            dialog.dismiss()
                        }.setPositiveButton(
                            resources.getString(R.string.vip_interview_room_exit_confirm),
                        ) { _, _ ->
                            EventLogger.log(
                                eventContext,
                                eventLogger.interactionTapButton(
                                    "vip-interview-room",
                                    "confirmExit",
                                ) {
                                    addProperty("rsvpUuid", rsvpViewModel.rsvpUuid)
                                },
                            )
                            navigateToNext()
                        }.show()
                }
            },
        )
    }

    private fun startAudioSwitch() {
        // Called from every onResume. AudioSwitch reports the current device list and its own
        // selected device to onAudioDevicesChanged, and reports again whenever the list changes.
        audioSwitch.start { audioDevices, audioDevice -> onAudioDevicesChanged(audioDevices, audioDevice) }
    }

    /**
     * Keeps the stored audio choice in step with the devices that exist. For example, with the
     * list [Earpiece, Speakerphone] and nothing chosen, Speakerphone is stored and selected. With
     * a headset chosen and still listed, the headset stays. Any exception is logged so that the
     * callback never throws back into AudioSwitch.
     */
    private fun onAudioDevicesChanged(
        audioDevices: List<AudioDevice>,
        audioDevice: AudioDevice?,
    ) {
        try {
            EventLogger.log(
                eventContext,
                eventLogger.interactionTapOption("vip-interview-room", audioDevice?.name ?: "") { logAudioDeviceTap(this) },
            )
            // Matches the first device whose name starts with "Speakerphone", ignoring case. It is
            // null when there is none, and null is then what gets stored as the fallback.
            val speakerphone = audioDevices.firstOrNull { it.name.startsWith("Speakerphone", ignoreCase = true) }
            // A device already chosen (restored by applyRoomState or picked by the user) is kept
            // while it is still listed; the fallback is stored when nothing was chosen yet or the
            // chosen device is gone (a headset unplugged).
            if (callViewModel.uiState.selectedAudioDevice !in audioDevices) {
                callViewModel.setSelectedAudioDevice(speakerphone)
            }
            audioSwitch.selectDevice(callViewModel.uiState.selectedAudioDevice ?: speakerphone)
            // The list is stored after the selection, so the UI gets the new devices together with
            // a selection that is valid for them.
            callViewModel.setAudioDevices(audioDevices)
        } catch (e: Exception) {
            Logger.error("vip-interview-room", "Exception in assigning an audio device: $e")
        }
    }

    private fun logAudioDeviceTap(builder: InteractionEvent.Builder) {
        with(builder) {
            addProperty("previousAudioDevice", callViewModel.uiState.selectedAudioDevice?.name ?: "")
            addProperty(
                "rsvpUuid",
                rsvpViewModel.rsvpUuid,
            )
        }
    }

    /**
     * Runs once the client is synchronized, and only when the client and its conversation list are
     * present. A found conversation that is already JOINED gets the listener and its recent
     * history. Any other status is joined first. A lookup error falls back to createConversation.
     * Exceptions thrown by the call itself are logged and end the attempt.
     */
    private fun fetchConversation() {
        conversationsClient?.let { client ->
            if (client.myConversations != null) {
                val uniqueName = conversationUniqueName.ifBlank { "" }

                try {
                    client.getConversation(
                        uniqueName,
                        object : CallbackListener<Conversation> {
                            override fun onSuccess(conversationResult: Conversation) {
                                conversation = conversationResult
                                conversation?.let {
                                    // Only a JOINED conversation gets the listener and history
                                    // at once; NOT_PARTICIPATING is joined first.
                                    if (it.status == Conversation.ConversationStatus.JOINED) {
                                        Logger.info(
                                            "vip-interview-room",
                                            "Already in Conversation: $uniqueName",
                                        )
                                        // Already joined, add listener and load messages
                                        it.addListener(conversationListener)
                                        loadRecentMessages(it)
                                    } else {
                                        // Join the conversation
                                        Logger.info(
                                            "vip-interview-room",
                                            "Joining Conversation: $uniqueName",
                                        )
                                        joinConversation(it)
                                    }
                                }
                            }

                            override fun onError(errorInfo: ErrorInfo) {
                                Logger.error(
                                    "vip-interview-room",
                                    "Error retrieving conversation: ${errorInfo.message}",
                                )
                                createConversation()
                            }
                        },
                    )
                } catch (ex: Exception) {
                    Logger.error("vip-interview-room", "Error in conversationsClient.getConversation: $ex")
                }
            }
        }
    }

    /**
     * Reached only from the lookup's error callback. It creates a conversation under the same
     * unique name and joins it. If creation fails, the error is only logged and the chat stays
     * without a conversation.
     */
    private fun createConversation() {
        val uniqueName = conversationUniqueName.ifBlank { "" }

        Logger.debug("vip-interview-room", "Creating Conversation: $uniqueName")

        conversationsClient?.createConversation(
            uniqueName,
            object : CallbackListener<Conversation> {
                override fun onSuccess(conversationResult: Conversation) {
                    conversation = conversationResult
                    conversation?.let {
                        Logger.debug("vip-interview-room", "Joining Conversation: $uniqueName")
                        joinConversation(it)
                    }
                }

                override fun onError(errorInfo: ErrorInfo) {
                    Logger.error("vip-interview-room", "Error creating conversation: ${errorInfo.message}")
                }
            },
        )
    }

    /**
     * A conversation that is already JOINED only gets the listener here, and no history is loaded
     * on this path. Otherwise the join is handed to JoinConversationListener along with this
     * fragment.
     */
    private fun joinConversation(conversation: Conversation) {
        Logger.debug("vip-interview-room", "Joining Conversation: ${conversation.sid}")
        if (conversation.status == Conversation.ConversationStatus.JOINED) {
            Logger.debug("vip-interview-room", "Already joined conversation")
            conversation.addListener(conversationListener)
        } else {
            conversation.join(JoinConversationListener(conversation, this))
        }
    }

    /**
     * Releases the call and chat resources before leaving, then opens the feedback screen with the
     * participant id, nextUrl and rsvp uuid. nextUrl is still "" if the backend has not supplied
     * it. A failed navigation is logged and not rethrown, so the user stays on this screen with
     * the media already released.
     */
    internal fun navigateToNext() {
        releaseResources()
        try {
            findNavController().navigate(
                R.id.vipInterviewFeedbackFragment,
                NextScreenArgs(
                    participantId,
                    nextUrl,
                    rsvpViewModel.rsvpUuid,
                ).toBundle(),
            )
        } catch (e: Exception) {
            Logger.error(
                "vip-interview-room",
                e.toString(),
            )
        }
    }

    /**
     * Called by navigateToNext and again by onDestroyView. The local tracks are released and the
     * room disconnected; that disconnect later reaches roomListener.onDisconnected. The
     * conversation listeners are then removed, so no more chat events reach the view models.
     */
    internal fun releaseResources() {
        audioSwitch.stop()
        audioSwitch.deactivate()
        mediaPlayer?.release()
        localAudioTrack?.release()
        localVideoTrack?.release()
        room?.disconnect()
        conversation?.removeAllListeners()
        conversationsClient?.removeAllListeners()
    }

    /**
     * Asks for at most the last 100 messages. onLastMessagesLoaded adds them and then fetches the
     * unread count.
     */
    fun loadRecentMessages(conversation: Conversation) {
        conversation.getLastMessages(100) { messages ->
            onLastMessagesLoaded(messages)
        }
    }

    /**
     * Keeps the screen on for the whole call; onDestroyView clears the flag. The participant id
     * comes from saved state first, then from the "vipParticipantId" argument. Without either, the
     * fragment throws, so it must be opened with that argument.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val id = savedInstanceState?.getString("vip-interview-room-participant-id")
            ?: arguments?.getString("vipParticipantId")
            ?: throw IllegalArgumentException("VIP participantId is null")
        Logger.info("vip-interview-room", "participantId: $id")
        participantId = id

        return ComposeView(requireContext()).apply {
            setContent {
                MdcTheme(setDefaultFontFamily = true) {
                    VipInterviewRoomContent(this@VipInterviewRoomFragment, sid = id).invoke(currentComposer, 0)
                }
            }
        }
    }

    /**
     * Runs after navigateToNext as well, so releaseResources can run twice when the user leaves
     * through a dialog.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val window = activity?.window
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        releaseResources()
    }

    /**
     * Fires only when the activity handles configuration changes itself. onResume sets the same
     * two values, so they are also correct after the fragment is recreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        callViewModel.setOrientation(newConfig.orientation)
        callViewModel.setLandscape(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    /**
     * Stops sending the camera picture while in the background but keeps the track alive. onResume
     * turns it back on only if isVideoDisabled is false, so a camera the user switched off stays
     * off.
     */
    override fun onPause() {
        super.onPause()
        if (room?.state == Room.State.CONNECTED) {
            localVideoTrack?.enable(false)
        }
    }

    override fun onResume() {
        super.onResume()

        requireContext().applicationContext.resources.configuration.orientation.let {
            callViewModel.setOrientation(it)
            callViewModel.setLandscape(it == Configuration.ORIENTATION_LANDSCAPE)
        }

        startAudioSwitch()

        if (room?.state == Room.State.CONNECTED) {
            localVideoTrack?.enable(!callViewModel.uiState.isVideoDisabled)
        }
    }

    /**
     * Saving the id lets onCreateView prefer it over the arguments when the fragment is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A fragment restored on the back stack has no view yet, so no id; onCreateView then reads
        // the arguments again.
        if (::participantId.isInitialized) outState.putString("vip-interview-room-participant-id", participantId)
    }

    /**
     * Blank URLs are ignored. Anything else opens in the in-app web view with an empty completion
     * callback.
     */
    internal fun openUrl(urlString: String) {
        if (urlString.isNotBlank()) {
            WebViewLauncher.open(
                requireActivity(),
                Uri.parse(urlString),
            ) {
            }
        }
    }
    /**
     * The rsvp uuid from the arguments replaces the activity-wide one only when it is not blank,
     * and the screen view is logged afterwards so it carries that uuid. The tracks are created
     * before applyRoomState because setAudioMuted and setVideoDisabled enable or disable them.
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        val rsvpUuid = arguments?.getString("vipRsvpUuid")
        if (!rsvpUuid.isNullOrBlank()) {
            rsvpViewModel.updateRsvpUuid(rsvpUuid)
        }

        EventLogger.log(
            eventContext,
            eventLogger.impressionScreenView("vip-interview-room") {
                addProperty("rsvpUuid", rsvpViewModel.rsvpUuid)
            },
        )

        val context = requireContext()

        audioSwitch = AudioSwitch(context)

        setupBackPressCallback()
        loadParticipantInfo()

        // The capturer starts on the front camera. Both tracks are created enabled, and
        // applyRoomState may then disable them.
        cameraCapturer = CameraCapturer(context, frontCameraId, CameraCapturerLogListener("vip-interview-room"))
        localVideoTrack = LocalVideoTrack.create(context, true, cameraCapturer!!)
        localAudioTrack = LocalAudioTrack.create(context, true)

        // Restore mute/camera/audio device preferences
        applyRoomState()
    }

    /**
     * Moves the read marker forward to the last message on screen. For example, with
     * lastReadMessageIndex 4 and a visible message at index 7, the conversation is set to 7 and
     * the callback stores the new unread count and 7. A visible index of 4 or less makes no call,
     * so the marker never moves back. A null wouldAutoScroll leaves the flag as it was, and an
     * unknown sid changes nothing.
     */
    internal fun onChatScrollFinished(
        lastVisibleMessageSid: String,
        wouldAutoScroll: Boolean?,
    ) {
        if (wouldAutoScroll != null) {
            chatViewModel.setWouldAutoScroll(wouldAutoScroll)
        }

        val lastVisibleMessage = chatViewModel.uiState.messages.firstOrNull { it.sid == lastVisibleMessageSid }
        lastVisibleMessage?.let {
            val lastVisibleMessageTwilioIndex = it.twilioIndex
            if (chatViewModel.uiState.lastReadMessageIndex < lastVisibleMessageTwilioIndex) {
                lifecycleScope.launch {
                    conversation?.setLastReadMessageIndex(lastVisibleMessageTwilioIndex) { unreadCount ->
                        unreadCount?.let { count ->
                            chatViewModel.setUnreadMessageCount(count.toInt())
                            chatViewModel.setLastReadMessageIndex(lastVisibleMessageTwilioIndex)
                        }
                    }
                }
            }
        }
    }

    private fun onSyncParticipantInfo() {
        lifecycleScope.launch {
            chatViewModel.syncParticipantInfo(participantId)
        }
    }

    /**
     * Adds the message to the list. If the user is at the bottom of the chat and the chat is open,
     * every message is marked read and this message's index becomes the last read. Otherwise only
     * the unread count is refreshed. A null count falls back to the number of messages held.
     */
    private fun onMessageReceived(message: Message) {
        chatViewModel.addMessages(listOf(message))

        if (chatViewModel.uiState.wouldAutoScroll && callViewModel.uiState.isChatVisible) {
            conversation?.setAllMessagesRead { unreadCount ->
                unreadCount?.let {
                    chatViewModel.setUnreadMessageCount(it.toInt())
                    chatViewModel.setLastReadMessageIndex(message.messageIndex)
                }
            }
        } else {
            conversation?.getUnreadMessagesCount { unreadCount ->
                if (unreadCount != null) {
                    chatViewModel.setUnreadMessageCount(unreadCount.toInt())
                } else {
                    chatViewModel.setUnreadMessageCount(chatViewModel.uiState.messages.size)
                }
            }
        }
    }

    /**
     * Auto-scroll is on only when nothing is unread. For example, 0 unread turns it on and 3 turns
     * it off, so the list does not jump past unread messages.
     */
    private fun updateUnreadState(
        numUnreadMessages: Int,
        lastReadMessageIndex: Long?,
    ) {
        chatViewModel.setUnreadMessageCount(numUnreadMessages)
        chatViewModel.setLastReadMessageIndex(lastReadMessageIndex)
        chatViewModel.setWouldAutoScroll(numUnreadMessages < 1)
    }

    /**
     * Does nothing without a conversation or with blank input. The send result goes to
     * EmptyMessageCallback.
     */
    internal fun sendMessage() {
        val c = conversation ?: return
        if (chatViewModel.uiState.messageInput.isNotBlank()) {
            val builder = c.prepareMessage()
            builder.setBody(chatViewModel.uiState.messageInput)
            builder.buildAndSend(EmptyMessageCallback())
        }
    }

    /**
     * A blank id starts nothing. Otherwise PrepareAndConnectCoroutine is launched with this
     * fragment.
     */
    private fun loadParticipantInfo() {
        if (participantId.isBlank()) {
            return
        }
        lifecycleScope.launch(block = PrepareAndConnectCoroutine(this@VipInterviewRoomFragment))
    }

    /**
     * Applies the preferences held in rsvpViewModel. Going through setAudioMuted and
     * setVideoDisabled updates both the view model and the local tracks, and logs an event for
     * each. The audio device is only stored here; onAudioDevicesChanged routes to it later if that
     * device is listed.
     */
    private fun applyRoomState() {
        val roomMuted = rsvpViewModel.uiState.isAudioMuted
        val videoDisabled = rsvpViewModel.uiState.isVideoDisabled

        setAudioMuted(roomMuted)
        setVideoDisabled(videoDisabled)
        callViewModel.setSelectedAudioDevice(rsvpViewModel.uiState.selectedAudioDevice)
    }

    /**
     * The dialog cannot be cancelled, so the user must choose a button. The neutral button stays
     * and logs the same "cancelExit" event as the back dialog. The negative button logs
     * "leaveCall" and leaves through navigateToNext.
     */
    internal fun showLeaveDialog() {
        EventLogger.log(
            eventContext,
            eventLogger.interactionTapButton("vip-interview-room", "leave") {
                addProperty("rsvpUuid", rsvpViewModel.rsvpUuid)
            },
        )
        AlertDialogBuilder(requireContext(), R.style.VipAlertDialogTheme)
            .setTitle(resources.getString(R.string.vip_interview_room_leave_title))
            .setMessage(resources.getString(R.string.vip_interview_room_leave_message))
            .setNeutralButton(
                resources.getString(R.string.vip_interview_room_leave_stay),
            ) { dialog, _ ->
                EventLogger.log(
                    eventContext,
                    eventLogger.interactionTapButton(
                        "vip-interview-room",
                        "cancelExit",
                    ) {
                        addProperty("rsvpUuid", rsvpViewModel.rsvpUuid)
                    },
                )
                dialog.dismiss()
            }.setNegativeButton(
                resources.getString(R.string.vip_interview_room_leave_confirm),
            ) { dialog, _ ->
                EventLogger.log(
                    eventContext,
                    eventLogger.interactionTapButton(
                        "vip-interview-room",
                        "leaveCall",
                    ) {
                        addProperty("rsvpUuid", rsvpViewModel.rsvpUuid)
                    },
                )
                dialog.dismiss()
                navigateToNext()
            }.setCancelable(false)
            .show()
    }

    /**
     * Stores the flag for the UI and enables the track when not muted. Before the track exists,
     * only the view model changes.
     */
    internal fun setAudioMuted(isMuted: Boolean) {
        EventLogger.log(
            eventContext,
            eventLogger.interactionTapButton("vip-interview-room", "audioMuted: $isMuted") {
                addProperty("rsvpUuid", rsvpViewModel.rsvpUuid)
            },
        )
        callViewModel.setAudioMuted(isMuted)
        localAudioTrack?.enable(!isMuted)
    }

    internal fun setVideoDisabled(isVideoDisabled: Boolean) {
        EventLogger.log(
            eventContext,
            eventLogger.interactionTapButton("vip-interview-room", "videoDisabled: $isVideoDisabled") {
                addProperty("rsvpUuid", rsvpViewModel.rsvpUuid)
            },
        )
        callViewModel.setVideoDisabled(isVideoDisabled)
        localVideoTrack?.enable(!isVideoDisabled)
    }

    /**
     * Toggles between the two cameras. If the current camera is the front one, it moves to the
     * back; any other id, including a null capturer, selects the front one. With a null capturer,
     * the switch call itself does nothing.
     */
    internal fun switchCamera() {
        EventLogger.log(
            eventContext,
            eventLogger.interactionTapButton(
                "vip-interview-room",
                "switchCamera",
            ) {
                addProperty("rsvpUuid", rsvpViewModel.rsvpUuid)
            },
        )
        val facingCamera = if (cameraCapturer?.cameraId == frontCameraId) backCameraId else frontCameraId
        cameraCapturer?.switchCamera(facingCamera)
        lifecycleScope.launch(block = FlipCameraCoroutine())
    }

    /**
     * Takes the first front-facing device the Camera1 enumerator lists and throws if there is
     * none.
     */
    private fun findFrontCameraId(): String {
        val enumerator = Camera1Enumerator()
        return requireNotNull(
            enumerator.deviceNames.firstOrNull { deviceName ->
                enumerator.isFrontFacing(deviceName)
            },
        )
    }

    private fun findBackCameraId(): String {
        val enumerator = Camera1Enumerator()
        return requireNotNull(
            enumerator.deviceNames.firstOrNull { deviceName ->
                enumerator.isBackFacing(deviceName)
            },
        )
    }

    /**
     * The count is fetched only after the messages are added, so onUnreadCountLoaded's fallback
     * can use the full list size.
     */
    private fun onLastMessagesLoaded(messages: List<Message>) {
        chatViewModel.addMessages(messages)
        conversation?.getUnreadMessagesCount { unreadCount ->
            onUnreadCountLoaded(unreadCount)
        }
    }

    /**
     * A null count treats every loaded message as unread with last read index -1. For example,
     * with 12 loaded messages the count becomes 12 and auto-scroll turns off.
     */
    private fun onUnreadCountLoaded(unreadCount: Long?) {
        if (unreadCount != null) {
            updateUnreadState(unreadCount.toInt(), conversation?.lastReadMessageIndex)
        } else {
            updateUnreadState(chatViewModel.uiState.messages.size, -1)
        }
    }

    internal fun onRoomConnectChanged(
        isOpened: Boolean,
        participantId: String,
    ) {
        lifecycleScope.launch(block = LogChatScreenModeCoroutine())
    }

    /** Joins the video room [roomName] with the local camera and microphone tracks. */
    internal fun connectToRoom(accessToken: String, roomName: String) {
        // Each local track is added only if it exists. The Room is stored right away, before
        // roomListener reports the outcome.
        val options = ConnectOptions.Builder(accessToken).roomName(roomName)
        localAudioTrack?.let { options.audioTracks(listOf(it)) }
        localVideoTrack?.let { options.videoTracks(listOf(it)) }
        room = Video.connect(requireContext(), options.build(), roomListener)
    }

    /** Signs the chat in with [token]; the conversation is looked up once the client is synchronized. */
    internal fun createConversationsClient(token: String) {
        // Captured here, so the chat view model must already hold the conversation name when this
        // is called.
        conversationUniqueName = chatViewModel.uiState.conversationName
        ConversationsClient.create(
            requireContext(),
            token,
            ConversationsClient.Properties.newBuilder().createProperties(),
            object : CallbackListener<ConversationsClient> {
                override fun onSuccess(result: ConversationsClient) {
                    conversationsClient = result
                    // The listener is attached after creation. Its synchronization callback then
                    // starts fetchConversation.
                    result.addListener(clientListener)
                }

                override fun onError(errorInfo: ErrorInfo) {
                    Logger.error("vip-interview-room", "Error creating the conversations client: ${errorInfo.message}")
                }
            },
        )
    }

    /** Shows the remote participant (the interviewer) with their first video track. */
    private fun showRemoteParticipant(participant: RemoteParticipant) {
        // Only a subscribed first video track is passed on. For example, a participant with an
        // unsubscribed track is shown by identity with a null track.
        val track = participant.remoteVideoTracks.firstOrNull()?.takeIf { it.isTrackSubscribed }?.remoteVideoTrack
        callViewModel.setRemoteParticipant(participant.identity, track)
    }

    /**
     * Audio routing is released on connect failure and on disconnect. onDisconnected also clears
     * the room field, so onPause and onResume stop touching the video track, and it marks the call
     * ended.
     */
    private val roomListener =
        object : Room.Listener {
            override fun onConnected(room: Room) {
                // audio routing is claimed only while connected
                audioSwitch.activate()
                // Only the first participant already in the room is shown on connect. Participants
                // who join later are passed to showRemoteParticipant as they connect.
                room.remoteParticipants.firstOrNull()?.let { showRemoteParticipant(it) }
            }

            override fun onConnectFailure(room: Room, e: TwilioException) {
                Logger.error("vip-interview-room", "Could not join the room: ${e.message}")
                audioSwitch.deactivate()
            }

            override fun onReconnecting(room: Room, exception: TwilioException) {
                Logger.info("vip-interview-room", "onReconnecting")
            }

            override fun onReconnected(room: Room) {
                Logger.info("vip-interview-room", "onReconnected")
            }

            override fun onDisconnected(room: Room, e: TwilioException?) {
                audioSwitch.deactivate()
                // The qualified name is needed because the callback's room parameter hides the
                // field.
                this@VipInterviewRoomFragment.room = null
                callViewModel.setRemoteParticipant(null, null)
                callViewModel.setCallEnded(true)
            }

            override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {
                showRemoteParticipant(remoteParticipant)
            }

            override fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant) {
                // Clears the shown participant only when the one who left has the displayed
                // identity, so another participant leaving does not remove the interviewer.
                if (remoteParticipant.identity == callViewModel.uiState.remoteIdentity) {
                    callViewModel.setRemoteParticipant(null, null)
                }
            }

            override fun onRecordingStarted(room: Room) {
                Logger.info("vip-interview-room", "onRecordingStarted")
            }

            override fun onRecordingStopped(room: Room) {
                Logger.info("vip-interview-room", "onRecordingStopped")
            }
        }
}
