/*
 * Draws the interview room with chat from two states, the call's VipInterviewRoomState and the
 * chat's VipChatState. Every action leaves through one of Content's callbacks. Content picks one
 * view at a time: the ended-call notice, the report panel, the call-me panel, the chat, or the
 * call. The call shows the interviewer's video and the optional self view through TrackView, which
 * attaches each track to its view as a sink only while it is composed. The chat lists the
 * messages, makes the first link in each one tappable, and reports its last message as seen. A
 * page switcher steps between zero-based pages.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.vip.CallControls
import com.obmebex.android.jobsearch.vip.CallMe
import com.obmebex.android.jobsearch.vip.ReportIssue
import com.obmebex.android.jobsearch.vip.vipchat.VipChatState
import com.twilio.audioswitch.AudioDevice
import com.twilio.video.LocalVideoTrack
import com.twilio.video.VideoTrack
import com.twilio.video.VideoView

/** The interview room with chat: video tiles, the call's controls, report, phone, audio menu, chat and tip pages. */
object VipInterviewRoomScreen {
    private val URL = Regex("https?://\\S+")

    /**
     * Called from [VipInterviewRoomContent] in the compiled form of a composable call: [composer] is the
     * composition it runs in; [changed], [changed1] and [default] carry no information here.
     */
    @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
    fun Content(
        callState: VipInterviewRoomState,
        chatState: VipChatState,
        onCameraToggled: (Boolean) -> Unit,
        onMicToggled: (Boolean) -> Unit,
        localVideoTrack: LocalVideoTrack?,
        onRetry: () -> Unit,
        onLeaveRoom: () -> Unit,
        onReportIssue: () -> Unit,
        onJoinByPhone: () -> Unit,
        onToggleSelfView: () -> Unit,
        onAudioOptions: () -> Unit,
        onSubmitReport: (String) -> Unit,
        onCancelReport: () -> Unit,
        onCallMe: () -> Unit,
        onCancelCall: () -> Unit,
        onAudioDeviceSelected: (AudioDevice) -> Unit,
        onChatVisibilityChanged: (Boolean) -> Unit,
        onSendChatMessage: () -> Unit,
        onCloseChat: () -> Unit,
        onChatTextChanged: (String) -> Unit,
        onLastVisibleMessageChanged: (String, Boolean?) -> Unit,
        onChatOpenChanged: (Boolean) -> Unit,
        onAudioMenuDismissed: () -> Unit,
        onMessageReceived: (String) -> Unit,
        onCallEnded: () -> Unit,
        onNavigateToNext: () -> Unit,
        onDecrementPage: () -> Unit,
        onIncrementPage: () -> Unit,
        composer: Composer,
        changed: Int,
        changed1: Int,
        default: Int,
    ) {
        // Content is not itself marked @Composable. The screen is built as a composable lambda,
        // which is then cast to a function of Composer and Int and run with the composer passed in
        // and 0.
        val screen: @Composable () -> Unit = {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.vip_interview_room), Modifier.padding(16.dp))
                // The order sets the priority: an ended call beats the report panel, which beats
                // call-me, which beats the chat. Only when none of them is active is the call
                // shown.
                when {
                    // After the call ends, Continue calls onCallEnded and Skip calls
                    // onNavigateToNext. Which one the user picks decides which callback runs.
                    callState.isCallEnded -> Column(Modifier.padding(16.dp)) {
                        Text(stringResource(R.string.vip_interview_done))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = onCallEnded) { Text(stringResource(R.string.vip_continue)) }
                            TextButton(onClick = onNavigateToNext) { Text(stringResource(R.string.vip_skip)) }
                        }
                    }
                    callState.isReportScreenVisible -> ReportIssue(onSubmitReport, onCancelReport)
                    callState.isJoinByPhoneVisible -> CallMe(onCallMe, onCancelCall)
                    // Closing the chat calls three callbacks in turn: onCloseChat, then
                    // onChatOpenChanged(false), then onChatVisibilityChanged(false). Tapped links
                    // go to onMessageReceived.
                    callState.isChatVisible -> Chat(chatState, onSendChatMessage, onChatTextChanged, onLastVisibleMessageChanged, onMessageReceived) {
                        onCloseChat()
                        onChatOpenChanged(false)
                        onChatVisibilityChanged(false)
                    }
                    else -> Call(callState, chatState, localVideoTrack) {
                        // The third callback, which CallControls uses for its switch-camera
                        // button, is onRetry here.
                        CallControls(callState, onMicToggled, onCameraToggled, onRetry, onToggleSelfView, onAudioOptions, onAudioDeviceSelected)
                        // Besides the controls' own toggle, this extra button closes the open
                        // audio output list through onAudioMenuDismissed.
                        if (callState.isAudioOptionsVisible) TextButton(onClick = onAudioMenuDismissed) { Text(stringResource(R.string.vip_close)) }
                        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Opening the chat sets the open flag first and the visibility second,
                            // the reverse of the order used when closing.
                            OutlinedButton(onClick = { onChatOpenChanged(true); onChatVisibilityChanged(true) }) {
                                Text(
                                    if (chatState.unreadMessageCount > 0) stringResource(R.string.vip_chat_unread, chatState.unreadMessageCount)
                                    else stringResource(R.string.vip_chat),
                                )
                            }
                            OutlinedButton(onClick = onReportIssue) { Text(stringResource(R.string.vip_report_issue)) }
                            OutlinedButton(onClick = onJoinByPhone) { Text(stringResource(R.string.vip_join_by_phone)) }
                        }
                        // Once a callback is requested, a notice stays below the buttons for as
                        // long as isCallMeRequested holds.
                        if (callState.isCallMeRequested) Text(stringResource(R.string.vip_call_requested), Modifier.padding(16.dp))
                        Pages(callState.currentPage, onDecrementPage, onIncrementPage)
                        Button(onClick = onLeaveRoom, modifier = Modifier.padding(16.dp)) { Text(stringResource(R.string.vip_leave)) }
                    }
                }
            }
        }
        (screen as (Composer, Int) -> Unit).invoke(composer, 0)
    }

    @Composable
    private fun Call(state: VipInterviewRoomState, chat: VipChatState, localVideoTrack: LocalVideoTrack?, controls: @Composable () -> Unit) {
        val remote = state.remoteIdentity
        if (remote == null) {
            Text(stringResource(R.string.vip_waiting_for_interviewer), Modifier.padding(16.dp))
        } else {
            // The interviewer is named by the chat's participant names. When that map has no
            // entry, the raw identity is shown.
            Text(stringResource(R.string.vip_interviewer_joined, chat.participantNames[remote] ?: remote), Modifier.padding(16.dp))
            // A null remote track still gets a view, so the tile keeps its place while no video
            // arrives.
            TrackView(state.remoteVideoTrack, mirror = false, Modifier.fillMaxWidth().aspectRatio(0.75f))
        }
        // The self view needs both the visibility flag and a local track. It is mirrored, while
        // the remote video is not.
        if (state.isSelfViewVisible && localVideoTrack != null) TrackView(localVideoTrack, mirror = true, Modifier.fillMaxWidth(0.3f).aspectRatio(0.75f))
        controls()
    }

    /** A video view showing [track] while it is in the composition. */
    @Composable
    private fun TrackView(track: VideoTrack?, mirror: Boolean, modifier: Modifier) {
        val context = LocalContext.current
        // A new VideoView is remembered for each track, and mirror is applied only when the view
        // is made. Changing mirror alone, with the same track, does not update it.
        val view = remember(track) { VideoView(context).apply { setMirror(mirror) } }
        // Keyed on the track. When the track changes or the view leaves the composition, the sink
        // is removed from the old track before any new track is attached.
        DisposableEffect(track) {
            track?.addSink(view)
            onDispose { track?.removeSink(view) }
        }
        AndroidView(factory = { view }, modifier = modifier)
    }

    @Composable
    private fun Chat(
        chat: VipChatState,
        onSend: () -> Unit,
        onTextChanged: (String) -> Unit,
        onLastVisible: (String, Boolean?) -> Unit,
        onLink: (String) -> Unit,
        onClose: () -> Unit,
    ) {
        // the whole chat is shown, so its last message is the last one seen
        LaunchedEffect(chat.messages.lastOrNull()?.sid) {
            // Nothing is reported for an empty chat. The effect runs again only when the last
            // message's sid changes, so redrawing the same messages does not report them again.
            chat.messages.lastOrNull()?.let { onLastVisible(it.sid, true) }
        }
        Column(Modifier.padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(stringResource(R.string.vip_chat))
                TextButton(onClick = onClose) { Text(stringResource(R.string.vip_close)) }
            }
            chat.messages.forEach { message ->
                val line = (if (message.isMine) "" else (chat.participantNames[message.author] ?: message.author) + ": ") + message.body
                val link = URL.find(message.body)?.value
                // A message with a link becomes a text button that passes the first link found in
                // it to onLink. Other messages are plain text.
                if (link != null) TextButton(onClick = { onLink(link) }) { Text(line) } else Text(line)
            }
            OutlinedTextField(value = chat.messageInput, onValueChange = onTextChanged, label = { Text(stringResource(R.string.vip_chat_hint)) })
            // onSend runs first, and then the input is cleared through the same callback that
            // typing uses.
            Button(onClick = { onSend(); onTextChanged("") }) { Text(stringResource(R.string.vip_send)) }
        }
    }

    @Composable
    private fun Pages(page: Int, onPrevious: () -> Unit, onNext: () -> Unit) {
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Pages are zero-based and shown plus one, so page 0 reads 1. Previous is disabled on
            // the first page and Next on page PAGE_COUNT - 1.
            TextButton(onClick = onPrevious, enabled = page > 0) { Text(stringResource(R.string.vip_previous)) }
            Text(stringResource(R.string.vip_page, page + 1), Modifier.padding(top = 12.dp))
            TextButton(onClick = onNext, enabled = page < VipInterviewRoomState.PAGE_COUNT - 1) { Text(stringResource(R.string.vip_next)) }
        }
    }
}
