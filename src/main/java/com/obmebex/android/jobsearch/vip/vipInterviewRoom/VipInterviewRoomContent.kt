/*
 * Renders the interview room screen inside a Compose composer and wires each screen action to the
 * fragment that hosts it. On each pass, invoke reads the call and chat UI state from the
 * fragment's two view models. It builds or reuses one cached callback per action, then hands the
 * state, the local video track and all the callbacks to VipInterviewRoomScreen.Content. Each
 * callback is cached in its own replaceable group and is rebuilt only when the fragment instance
 * changes, or, for the chat visibility callback, when sid changes too. The private handlers behind
 * the callbacks log tap or screen-view events through EventLogger where needed, then set
 * view-model flags, call fragment methods or launch coroutines in the fragment's lifecycleScope.
 */
package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.obmebex.android.jobsearch.eventlog.EventLogger
import com.obmebex.android.jobsearch.vip.vipchat.VipChatState
import com.twilio.audioswitch.AudioDevice
import com.twilio.video.LocalVideoTrack
import kotlinx.coroutines.launch
import navigation.UrlNavigator

// Compose 1.4's names of the replaceable groups this compiled form opens and closes.
private fun Composer.startReplaceGroup(key: Int) = startReplaceableGroup(key)

private fun Composer.endReplaceGroup() = endReplaceableGroup()

/**
 * Compose content of the interview room: remembers one callback per screen action
 * (keyed on the fragment) and renders the room screen with them.
 */
internal class VipInterviewRoomContent(
    private val fragment: VipInterviewRoomFragment,
    private val sid: String,
) : Function2<Composer, Int, Unit> {
    // Runs on each composition or recomposition of this content. Only the low two bits of changed
    // are read here, and only to decide whether the whole body can be skipped.
    override fun invoke(composer: Composer, changed: Int) {
        // Skips when the low two bits of changed are 2 and the composer allows skipping; for
        // example, changed = 6 gives 6 and 3 = 2. The return comes before traceEventStart, so no
        // trace section is left open, and the values stored on the last pass stay as they are.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // A trace section is opened only while a trace is being recorded. The matching check at
        // the end closes it, so the two checks must stay paired around the body.
        if (isTraceInProgress()) {
            traceEventStart(
                1_129_097_746,
                changed,
                -1,
                "com.obmebex.android.jobsearch.vip.vipInterviewRoom.VipInterviewRoomFragment.onCreateView.<anonymous>.<anonymous>.<anonymous> (VipInterviewRoomFragment.kt:130)",
            )
        }

        // Both states are read fresh on each pass rather than remembered, so Content always
        // receives the view models' uiState as it is at this pass.
        val callState: VipInterviewRoomState = fragment.callViewModel.uiState
        val chatState: VipChatState = fragment.chatViewModel.uiState

        // Each callback below lives in its own replaceable group, opened and closed around it. The
        // groups are visited in the same order on every pass, and the composer finds each stored
        // callback by position. Moving, adding or conditionally skipping one of these blocks
        // changes which stored value each block reads back.
        composer.startReplaceGroup(5_004_770)
        val onCameraToggled: Function1<Boolean, Unit> = run {
            // changedInstance compares the fragment with the instance stored on the previous pass.
            // It is called before rememberedValue because the comparison uses its own slot, which
            // sits ahead of the cached callback.
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            // A new lambda is built on first composition, when the slot still holds
            // Composer.Empty, or after the fragment instance changes. Otherwise the lambda stored
            // earlier is reused, so Content receives the same callback object across passes.
            if (invalid || it == Composer.Empty) {
                val value: Function1<Boolean, Unit> = { videoDisabled: Boolean ->
                    onCameraToggled(fragment, videoDisabled)
                }
                // Storing the new lambda is what makes rememberedValue return it on the next pass.
                composer.updateRememberedValue(value)
                value
            } else {
                // The reused value comes back typed as Any? and gets its callback type from the
                // cast after run.
                it
            }
        } as Function1<Boolean, Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        // Same caching as the camera callback; this lambda forwards the muted flag to
        // onMicToggled.
        val onMicToggled: Function1<Boolean, Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function1<Boolean, Unit> = { audioMuted: Boolean ->
                    onMicToggled(fragment, audioMuted)
                }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function1<Boolean, Unit>
        composer.endReplaceGroup()

        // The track is read directly from the fragment on each pass and is not cached, so Content
        // receives whatever the fragment holds at that moment, null included.
        val localVideoTrack: LocalVideoTrack? = fragment.localVideoTrack

        composer.startReplaceGroup(5_004_770)
        val onRetry: Function0<Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function0<Unit> = { onRetry(fragment) }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        val onLeaveRoom: Function0<Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function0<Unit> = { onLeaveRoom(fragment) }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        val onReportIssue: Function0<Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function0<Unit> = { onReportIssue(fragment) }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        val onJoinByPhone: Function0<Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function0<Unit> = { onJoinByPhone(fragment) }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        val onToggleSelfView: Function0<Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function0<Unit> = { onToggleSelfView(fragment) }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        val onAudioOptions: Function0<Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function0<Unit> = { onAudioOptions(fragment) }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        // Carries the text entered on the report screen through to onSubmitReport.
        val onSubmitReport: Function1<String, Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function1<String, Unit> = { reportText: String ->
                    onSubmitReport(fragment, reportText)
                }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function1<String, Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        val onCancelReport: Function0<Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function0<Unit> = { onCancelReport(fragment) }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        val onCallMe: Function0<Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function0<Unit> = { onCallMe(fragment) }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        val onCancelCall: Function0<Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function0<Unit> = { onCancelCall(fragment) }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        // Carries the AudioDevice picked on the screen through to onAudioDeviceSelected.
        val onAudioDeviceSelected: Function1<AudioDevice, Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function1<AudioDevice, Unit> = { audioDevice: AudioDevice ->
                    onAudioDeviceSelected(fragment, audioDevice)
                }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function1<AudioDevice, Unit>
        composer.endReplaceGroup()

        // This group uses a different key from the other callback groups, because its callback
        // depends on two inputs instead of one.
        composer.startReplaceGroup(-1_633_490_746)
        val onChatVisibilityChanged: Function1<Boolean, Unit> = run {
            // Unlike ||, the or call evaluates both sides, so the sid comparison runs and keeps
            // its slot current even when the fragment check is already true. The lambda is rebuilt
            // if either the fragment or sid differs from the last pass.
            val invalid = composer.changedInstance(fragment) or composer.changed(sid)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function1<Boolean, Unit> = { visible: Boolean ->
                    onChatVisibilityChanged(fragment, sid, visible)
                }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function1<Boolean, Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        val onSendChatMessage: Function0<Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function0<Unit> = { onSendChatMessage(fragment) }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        val onCloseChat: Function0<Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function0<Unit> = { onCloseChat(fragment) }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        // Every edit of the chat text passes through this callback to onChatTextChanged.
        val onChatTextChanged: Function1<String, Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function1<String, Unit> = { text: String ->
                    onChatTextChanged(fragment, text)
                }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function1<String, Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        val onLastVisibleMessageChanged: Function2<String, Boolean?, Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function2<String, Boolean?, Unit> = { messageSid: String, wouldAutoScroll: Boolean? ->
                    onLastVisibleMessageChanged(fragment, messageSid, wouldAutoScroll)
                }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function2<String, Boolean?, Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        val onChatOpenChanged: Function1<Boolean, Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function1<Boolean, Unit> = { open: Boolean ->
                    onChatOpenChanged(fragment, open)
                }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function1<Boolean, Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        val onAudioMenuDismissed: Function0<Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function0<Unit> = { onAudioMenuDismissed(fragment) }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        // The String the screen reports here is named url and is used as one by the handler.
        val onMessageReceived: Function1<String, Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function1<String, Unit> = { url: String ->
                    onMessageReceived(fragment, url)
                }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function1<String, Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        val onCallEnded: Function0<Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function0<Unit> = { onCallEnded(fragment) }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        // Passed to Content as onNavigateToNext, so the parameter name and the handler name
        // differ.
        val navigateToNextUrl: Function0<Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function0<Unit> = { navigateToNextUrl(fragment) }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        val decrementPage: Function0<Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function0<Unit> = { decrementPage(fragment) }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(5_004_770)
        val incrementPage: Function0<Unit> = run {
            val invalid = composer.changedInstance(fragment)
            val it: Any? = composer.rememberedValue()
            if (invalid || it == Composer.Empty) {
                val value: Function0<Unit> = { incrementPage(fragment) }
                composer.updateRememberedValue(value)
                value
            } else {
                it
            }
        } as Function0<Unit>
        composer.endReplaceGroup()

        // Content receives all the callbacks built above, plus the composer. Each term of changed
        // and changed1 ANDs 0 with a mask, so both masks evaluate to 0, and default is 0 as well.
        // This caller therefore passes no precomputed change or default information for any
        // argument.
        VipInterviewRoomScreen.Content(
            callState = callState,
            chatState = chatState,
            onCameraToggled = onCameraToggled,
            onMicToggled = onMicToggled,
            localVideoTrack = localVideoTrack,
            onRetry = onRetry,
            onLeaveRoom = onLeaveRoom,
            onReportIssue = onReportIssue,
            onJoinByPhone = onJoinByPhone,
            onToggleSelfView = onToggleSelfView,
            onAudioOptions = onAudioOptions,
            onSubmitReport = onSubmitReport,
            onCancelReport = onCancelReport,
            onCallMe = onCallMe,
            onCancelCall = onCancelCall,
            onAudioDeviceSelected = onAudioDeviceSelected,
            onChatVisibilityChanged = onChatVisibilityChanged,
            onSendChatMessage = onSendChatMessage,
            onCloseChat = onCloseChat,
            onChatTextChanged = onChatTextChanged,
            onLastVisibleMessageChanged = onLastVisibleMessageChanged,
            onChatOpenChanged = onChatOpenChanged,
            onAudioMenuDismissed = onAudioMenuDismissed,
            onMessageReceived = onMessageReceived,
            onCallEnded = onCallEnded,
            onNavigateToNext = navigateToNextUrl,
            onDecrementPage = decrementPage,
            onIncrementPage = incrementPage,
            composer = composer,
            changed = (0 and 14) or (0 and 112) or (0 and 896) or (0 and 7168) or (0 and 57_344),
            changed1 = (0 and 14) or (0 and 112) or (0 and 896),
            default = 0,
        )

        // Closes the trace section opened at the top; the skip path reaches neither call.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    // The camera flag is set on the fragment first, and only then is ToggleCameraCoroutine
    // launched in lifecycleScope. lifecycleScope cancels that coroutine if the fragment's
    // lifecycle is destroyed.
    private fun onCameraToggled(fragment: VipInterviewRoomFragment, videoDisabled: Boolean) {
        fragment.setVideoDisabled(videoDisabled)
        fragment.lifecycleScope.launch(block = ToggleCameraCoroutine())
    }

    // Same order as the camera handler: the muted flag is set first, then ToggleMicCoroutine is
    // launched in the fragment's lifecycleScope.
    private fun onMicToggled(fragment: VipInterviewRoomFragment, audioMuted: Boolean) {
        fragment.setAudioMuted(audioMuted)
        fragment.lifecycleScope.launch(block = ToggleMicCoroutine())
    }

    /**
     * The retry action only calls switchCamera on the fragment. It does not change any visible
     * state itself.
     */
    private fun onRetry(fragment: VipInterviewRoomFragment) {
        fragment.switchCamera()
    }

    // Leaving the room goes through the fragment's leave dialog; this handler neither releases
    // resources nor navigates.
    private fun onLeaveRoom(fragment: VipInterviewRoomFragment) {
        fragment.showLeaveDialog()
    }

    // The impression is logged before the report screen flag is set to true. onSubmitReport and
    // onCancelReport are the handlers that set it back to false.
    private fun onReportIssue(fragment: VipInterviewRoomFragment) {
        EventLogger.log(
            fragment.eventContext,
            fragment.eventLogger
                .impressionScreenView("vip-report-screen") { logReportScreenView(fragment, this) },
        )
        fragment.callViewModel.setReportScreenVisible(true)
    }

    // Builder lambda for the report impression. It runs with the event builder as receiver and
    // adds the id from rsvpViewModel under the key rsvpUuid. Each log helper below does the same
    // for its own event.
    private fun logReportScreenView(
        fragment: VipInterviewRoomFragment,
        builder: com.misanor.eventlogger.slog.InteractionEvent.InteractionEventBuilder,
    ) {
        builder.put(
            "rsvpUuid",
            fragment.rsvpViewModel.rsvpUuid,
        )
    }

    // Logs the join-by-phone tap, then shows the join-by-phone panel. onCallMe and onCancelCall
    // are the handlers that hide the panel again.
    private fun onJoinByPhone(fragment: VipInterviewRoomFragment) {
        EventLogger.log(
            fragment.eventContext,
            fragment.eventLogger
                .interactionTapButton(
                    "vip-interview-room",
                    "joinByPhone",
                ) { logJoinByPhoneTap(fragment, this) },
        )
        fragment.callViewModel.setJoinByPhoneVisible(true)
    }

    private fun logJoinByPhoneTap(
        fragment: VipInterviewRoomFragment,
        builder: com.misanor.eventlogger.slog.InteractionEvent.InteractionEventBuilder,
    ) {
        builder.put(
            "rsvpUuid",
            fragment.rsvpViewModel.rsvpUuid,
        )
    }

    // After the tap is logged, the view model flips the self-view flag and ToggleSelfViewCoroutine
    // is launched. The launch does not wait for that coroutine to finish.
    private fun onToggleSelfView(fragment: VipInterviewRoomFragment) {
        EventLogger.log(
            fragment.eventContext,
            fragment.eventLogger
                .interactionTapButton(
                    "vip-interview-room",
                    "toggleSelf-view",
                ) { logToggleSelfViewTap(fragment, this) },
        )
        fragment.callViewModel.toggleSelfView()
        fragment.lifecycleScope.launch(block = ToggleSelfViewCoroutine())
    }

    private fun logToggleSelfViewTap(
        fragment: VipInterviewRoomFragment,
        builder: com.misanor.eventlogger.slog.InteractionEvent.InteractionEventBuilder,
    ) {
        builder.put(
            "rsvpUuid",
            fragment.rsvpViewModel.rsvpUuid,
        )
    }

    // Logs the tap, then shows the audio options; onAudioMenuDismissed is the handler that hides
    // them again.
    private fun onAudioOptions(fragment: VipInterviewRoomFragment) {
        EventLogger.log(
            fragment.eventContext,
            fragment.eventLogger
                .interactionTapButton(
                    "vip-interview-room",
                    "audioOptions",
                ) { logAudioOptionsTap(fragment, this) },
        )
        fragment.callViewModel.setAudioOptionsVisible(true)
    }

    private fun logAudioOptionsTap(
        fragment: VipInterviewRoomFragment,
        builder: com.misanor.eventlogger.slog.InteractionEvent.InteractionEventBuilder,
    ) {
        builder.put(
            "rsvpUuid",
            fragment.rsvpViewModel.rsvpUuid,
        )
    }

    // The report text goes to SubmitReportCoroutine together with the fragment. launch returns
    // without waiting for the coroutine, so the report screen is hidden at once while the
    // submission may still be running. If the lifecycle ends first, lifecycleScope cancels the
    // coroutine.
    private fun onSubmitReport(
        fragment: VipInterviewRoomFragment,
        reportText: String,
    ) {
        EventLogger.log(
            fragment.eventContext,
            fragment.eventLogger
                .interactionTapButton(
                    "vip-report-screen",
                    "submit",
                ) { logSubmitReportTap(fragment, this) },
        )
        fragment.lifecycleScope.launch(block = SubmitReportCoroutine(fragment, reportText))
        fragment.callViewModel.setReportScreenVisible(false)
    }

    private fun logSubmitReportTap(
        fragment: VipInterviewRoomFragment,
        builder: com.misanor.eventlogger.slog.InteractionEvent.InteractionEventBuilder,
    ) {
        builder.put(
            "rsvpUuid",
            fragment.rsvpViewModel.rsvpUuid,
        )
    }

    // Cancelling only logs the tap and hides the report screen; no report text is sent from this
    // path.
    private fun onCancelReport(fragment: VipInterviewRoomFragment) {
        EventLogger.log(
            fragment.eventContext,
            fragment.eventLogger
                .interactionTapButton(
                    "vip-report-screen",
                    "cancel",
                ) { logCancelReportTap(fragment, this) },
        )
        fragment.callViewModel.setReportScreenVisible(false)
    }

    private fun logCancelReportTap(
        fragment: VipInterviewRoomFragment,
        builder: com.misanor.eventlogger.slog.InteractionEvent.InteractionEventBuilder,
    ) {
        builder.put(
            "rsvpUuid",
            fragment.rsvpViewModel.rsvpUuid,
        )
    }

    // The join-by-phone panel is hidden first, then CallMeCoroutine is launched, then
    // requestCallMe is called on the view model. Because launch does not wait, requestCallMe can
    // run before the coroutine has finished.
    private fun onCallMe(fragment: VipInterviewRoomFragment) {
        EventLogger.log(
            fragment.eventContext,
            fragment.eventLogger
                .interactionTapButton(
                    "vip-interview-room",
                    "callMe",
                ) { logCallMeTap(fragment, this) },
        )
        fragment.callViewModel.setJoinByPhoneVisible(false)
        fragment.lifecycleScope.launch(block = CallMeCoroutine())
        fragment.callViewModel.requestCallMe()
    }

    private fun logCallMeTap(
        fragment: VipInterviewRoomFragment,
        builder: com.misanor.eventlogger.slog.InteractionEvent.InteractionEventBuilder,
    ) {
        builder.put(
            "rsvpUuid",
            fragment.rsvpViewModel.rsvpUuid,
        )
    }

    // Only hides the join-by-phone panel after logging the tap; no coroutine is launched and
    // requestCallMe is not called.
    private fun onCancelCall(fragment: VipInterviewRoomFragment) {
        EventLogger.log(
            fragment.eventContext,
            fragment.eventLogger
                .interactionTapButton(
                    "vip-interview-room",
                    "cancelCall",
                ) { logCancelCallTap(fragment, this) },
        )
        fragment.callViewModel.setJoinByPhoneVisible(false)
    }

    private fun logCancelCallTap(
        fragment: VipInterviewRoomFragment,
        builder: com.misanor.eventlogger.slog.InteractionEvent.InteractionEventBuilder,
    ) {
        builder.put(
            "rsvpUuid",
            fragment.rsvpViewModel.rsvpUuid,
        )
    }

    // The chosen AudioDevice is forwarded to the fragment unchanged. No event is logged and no
    // view-model flag is set here.
    private fun onAudioDeviceSelected(
        fragment: VipInterviewRoomFragment,
        audioDevice: AudioDevice,
    ) {
        fragment.selectAudioDevice(audioDevice)
    }

    /**
     * The visibility flag is always updated first. The chat-screen impression is logged only when
     * the chat becomes visible. In both branches onRoomConnectChanged receives the flag value
     * and the sid captured with this callback.
     */
    private fun onChatVisibilityChanged(
        fragment: VipInterviewRoomFragment,
        sid: String,
        visible: Boolean,
    ) {
        fragment.callViewModel.setChatVisible(visible)
        if (visible) {
            EventLogger.log(
                fragment.eventContext,
                fragment.eventLogger
                    .impressionScreenView("vip-chat-screen") { logChatScreenView(fragment, this) },
            )
            fragment.onRoomConnectChanged(true, sid)
        } else {
            fragment.onRoomConnectChanged(false, sid)
        }
    }

    // Adds the id to the chat screen impression, which onChatVisibilityChanged logs only when the
    // chat becomes visible.
    private fun logChatScreenView(
        fragment: VipInterviewRoomFragment,
        builder: com.misanor.eventlogger.slog.InteractionEvent.InteractionEventBuilder,
    ) {
        builder.put(
            "rsvpUuid",
            fragment.rsvpViewModel.rsvpUuid,
        )
    }

    // Unlike the other tap handlers, this one sends the message first and logs the tap afterwards.
    // sendMessage takes no argument here; the chat text typed by the user reaches chatViewModel
    // through onChatTextChanged.
    private fun onSendChatMessage(fragment: VipInterviewRoomFragment) {
        fragment.sendMessage()
        EventLogger.log(
            fragment.eventContext,
            fragment.eventLogger
                .interactionTapButton(
                    "vip-chat-screen",
                    "send",
                ) { logSendChatTap(fragment, this) },
        )
    }

    private fun logSendChatTap(
        fragment: VipInterviewRoomFragment,
        builder: com.misanor.eventlogger.slog.InteractionEvent.InteractionEventBuilder,
    ) {
        builder.put(
            "rsvpUuid",
            fragment.rsvpViewModel.rsvpUuid,
        )
    }

    // Closing the chat only records the tap in this handler; neither the chat open flag nor the
    // chat visible flag is changed here.
    private fun onCloseChat(fragment: VipInterviewRoomFragment) {
        EventLogger.log(
            fragment.eventContext,
            fragment.eventLogger
                .interactionTapButton(
                    "vip-chat-screen",
                    "close",
                ) { logCloseChatTap(fragment, this) },
        )
    }

    private fun logCloseChatTap(
        fragment: VipInterviewRoomFragment,
        builder: com.misanor.eventlogger.slog.InteractionEvent.InteractionEventBuilder,
    ) {
        builder.put(
            "rsvpUuid",
            fragment.rsvpViewModel.rsvpUuid,
        )
    }

    // Each text edit is written to chatViewModel as it happens, without any event logging.
    private fun onChatTextChanged(
        fragment: VipInterviewRoomFragment,
        text: String,
    ) {
        fragment.chatViewModel.setMessageText(text)
    }

    /**
     * The Boolean argument is nullable and is passed through as is. Null handling is left to
     * onChatScrollFinished.
     */
    private fun onLastVisibleMessageChanged(
        fragment: VipInterviewRoomFragment,
        messageSid: String,
        wouldAutoScroll: Boolean?,
    ) {
        fragment.onChatScrollFinished(messageSid, wouldAutoScroll)
    }

    // Sets the chat open flag, which is a separate flag from the chat visible flag set in
    // onChatVisibilityChanged.
    private fun onChatOpenChanged(
        fragment: VipInterviewRoomFragment,
        open: Boolean,
    ) {
        fragment.callViewModel.setChatOpen(open)
    }

    // Counterpart of onAudioOptions: it sets the audio options flag back to false.
    private fun onAudioMenuDismissed(fragment: VipInterviewRoomFragment) {
        fragment.callViewModel.setAudioOptionsVisible(false)
    }

    // The string is passed to openUrl unchanged; its form is not checked here.
    private fun onMessageReceived(
        fragment: VipInterviewRoomFragment,
        url: String,
    ) {
        fragment.openUrl(url)
    }

    // Delegates to the fragment's own navigateToNext. The navigateToNextUrl handler below is a
    // separate path that releases resources and navigates from within this class.
    private fun onCallEnded(fragment: VipInterviewRoomFragment) {
        fragment.navigateToNext()
    }

    // Resources are released before the NavController is looked up and nextUrl is opened, so they
    // are already freed if navigation then fails. findNavController throws IllegalStateException
    // when the fragment has no NavController.
    private fun navigateToNextUrl(fragment: VipInterviewRoomFragment) {
        fragment.releaseResources()
        val navController = fragment.findNavController()
        val nextUrl = fragment.nextUrl
        UrlNavigator.openNextUrl(navController, nextUrl)
    }

    // Reads the current page from uiState and sets the value one lower; for example, page 3
    // becomes 2 and page 0 becomes -1, because no lower bound is applied here.
    private fun decrementPage(fragment: VipInterviewRoomFragment) {
        fragment.callViewModel.setCurrentPage(fragment.callViewModel.uiState.currentPage - 1)
    }

    // Sets the page to one above the value in uiState; for example, 2 becomes 3, and no upper
    // limit is checked here.
    private fun incrementPage(fragment: VipInterviewRoomFragment) {
        fragment.callViewModel.setCurrentPage(fragment.callViewModel.uiState.currentPage + 1)
    }
}
