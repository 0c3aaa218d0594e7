/*
 * The Compose screens of the VIP flow, all driven by the state and callbacks their callers pass
 * in. The lobby and phone-number pages host a web view, the staging room and the activity lobby
 * share one camera and sound check, and the interview room and the survey follow the call. Views
 * built outside Compose (web views, video views) come in through lambdas and are placed by
 * HostedView. The small shared pieces (top bar, switch row, audio output choice, error retry,
 * report and call-me panels) are reused across these screens. Only the free-text fields keep local
 * state; every choice and tap goes back to the caller.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.obmebex.android.jobsearch.vip

import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.twilio.audioswitch.AudioDevice
import com.twilio.video.VideoView
import vipsurvey.VipSurveyState

// The Compose screens of the VIP lobby, staging room, interview room (this package's fragment) and survey.

/** Places a view made elsewhere (a web view, a video view) into the composition. */
@Composable
internal fun HostedView(modifier: Modifier = Modifier, view: () -> View) {
    // A view can have only one parent, so the factory first detaches the view from any earlier
    // parent, for example a web view kept across screens, before AndroidView adds it. Without that
    // step, adding it again would throw. The factory runs once each time this node enters the
    // composition, so view() is called once for each entry, not on every recomposition.
    AndroidView(modifier = modifier, factory = { view().also { (it.parent as? ViewGroup)?.removeView(it) } })
}

/**
 * Button labels are string resource ids. When onBack is null, an empty Box takes its slot, so
 * SpaceBetween still pushes the exit button to the right edge.
 */
@Composable
internal fun VipTopBar(onBack: (() -> Unit)?, onExit: () -> Unit, exitLabel: Int = R.string.vip_exit, backLabel: Int = R.string.vip_back) {
    Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        if (onBack != null) TextButton(onClick = onBack) { Text(stringResource(backLabel)) } else Box(Modifier)
        TextButton(onClick = onExit) { Text(stringResource(exitLabel)) }
    }
}

/**
 * The whole row is toggleable, and the Switch gets a null onCheckedChange. A tap anywhere on the
 * row therefore goes through one path, which calls onChange with the opposite of checked.
 */
@Composable
internal fun LabeledSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onChange).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Shows nothing, not even the title, when there are no devices. The device equal to selected is
 * drawn as a filled Button and the others as outlined. Tapping any of them, including the selected
 * one, calls onSelect with that device.
 */
@Composable
internal fun AudioDeviceChoice(devices: List<AudioDevice>, selected: AudioDevice?, onSelect: (AudioDevice) -> Unit) {
    if (devices.isEmpty()) return
    Text(stringResource(R.string.vip_audio_output), Modifier.padding(horizontal = 16.dp))
    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        devices.forEach { device ->
            if (device == selected) Button(onClick = { onSelect(device) }) { Text(device.name) }
            else OutlinedButton(onClick = { onSelect(device) }) { Text(device.name) }
        }
    }
}

@Composable
internal fun ErrorRetry(onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.vip_page_error))
        Button(onClick = onRetry) { Text(stringResource(R.string.vip_try_again)) }
    }
}

/** The lobby page (step 1) with its exit, error, permission and interview-done states. */
@Composable
fun VipLobbyScreen(
    onExit: () -> Unit,
    webView: () -> ModalWebview,
    hasError: Boolean,
    onWebViewShown: () -> Unit,
    onReload: () -> Unit,
    permissionPromptShown: Boolean,
    onOpenSettings: () -> Unit,
    bluetoothRequired: Boolean,
    isInterviewed: Boolean,
) {
    // VipTopBar gets no back action here, so it shows only Exit.
    Column(Modifier.fillMaxSize()) {
        VipTopBar(onBack = null, onExit = onExit)
        // The branches are checked in order, so an error hides the permission prompt and the page.
        // The permission prompt hides the page.
        when {
            hasError -> ErrorRetry(onReload)
            permissionPromptShown -> Column(Modifier.padding(24.dp)) {
                Text(stringResource(R.string.vip_permissions_needed))
                if (bluetoothRequired) Text(stringResource(R.string.vip_bluetooth_permission_needed))
                Button(onClick = onOpenSettings) { Text(stringResource(R.string.vip_open_settings)) }
            }
            else -> {
                if (isInterviewed) Text(stringResource(R.string.vip_interview_done), Modifier.padding(16.dp))
                // onWebViewShown runs each time HostedView's factory asks for the web view, so it
                // runs once each time the page enters the composition. When the interview is done,
                // the notice sits above the page.
                HostedView(Modifier.fillMaxSize()) { webView().also { onWebViewShown() } }
            }
        }
    }
}

/** The phone-number page (step 3). */
@Composable
fun VipLobbyPhoneNumberScreen(
    onBack: () -> Unit,
    onExit: () -> Unit,
    webView: () -> ModalWebview,
    hasError: Boolean,
    onWebViewShown: () -> Unit,
    onReload: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        VipTopBar(onBack = onBack, onExit = onExit)
        // Same order as the lobby: an error replaces the page with the retry button, and
        // onWebViewShown fires whenever the page is placed again.
        if (hasError) ErrorRetry(onReload) else HostedView(Modifier.fillMaxSize()) { webView().also { onWebViewShown() } }
    }
}

/** The staging room (step 2): access, camera preview, microphone/speaker check, then on to the interview room. */
@Composable
fun StagingRoomContentUI(
    state: RsvpUiState,
    onBackButtonClick: () -> Unit,
    onExitClick: () -> Unit,
    onSwitchCameraClick: () -> Unit,
    onAudioMuteClick: (Boolean) -> Unit,
    onVideoDisabledClick: (Boolean) -> Unit,
    onAudioDeviceClick: (AudioDevice) -> Unit,
    onPlaySoundClick: () -> Unit,
    getVideoView: () -> VideoView,
    onContinueClick: () -> Unit,
    onOpenSettingsClick: () -> Unit,
    onAllowAccessClick: () -> Unit,
    onTryAgainClick: () -> Unit,
    isBluetoothPermissionRequired: Boolean,
) {
    // The column scrolls, so the preview, switches and device buttons still fit on short screens.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        VipTopBar(onBack = onBackButtonClick, onExit = onExitClick)
        when {
            // Permission comes first, then the room error, then the preview. So while access is
            // missing, showError is not shown.
            !state.isPermissionGranted -> Column(Modifier.padding(24.dp)) {
                Text(stringResource(R.string.vip_setup_title))
                Text(stringResource(R.string.vip_permissions_needed))
                if (isBluetoothPermissionRequired) Text(stringResource(R.string.vip_bluetooth_permission_needed))
                // showPermissionSettings picks the way out. Once it is set, the button opens the
                // app settings; before that, it asks for access again.
                if (state.showPermissionSettings) {
                    Button(onClick = onOpenSettingsClick) { Text(stringResource(R.string.vip_open_settings)) }
                } else {
                    Button(onClick = onAllowAccessClick) { Text(stringResource(R.string.vip_allow_access)) }
                }
            }
            state.showError -> Column(Modifier.padding(24.dp)) {
                Text(stringResource(R.string.vip_room_not_ready))
                Button(onClick = onTryAgainClick) { Text(stringResource(R.string.vip_try_again)) }
            }
            else -> {
                // The state stores muted and disabled flags, but DevicePreview works in on terms,
                // so the values are negated in both directions. With isAudioMuted true the
                // microphone switch shows off. Turning it on gives it = true, which calls
                // onAudioMuteClick(false).
                DevicePreview(
                    getVideoView, !state.isAudioMuted, { onAudioMuteClick(!it) }, !state.isVideoDisabled, { onVideoDisabledClick(!it) },
                    onSwitchCameraClick, onPlaySoundClick, state.audioDevices, state.selectedAudioDevice, onAudioDeviceClick,
                )
                // Continue stays disabled until isUrlReady is true.
                Button(onClick = onContinueClick, enabled = state.isUrlReady, modifier = Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.vip_continue))
                }
            }
        }
    }
}

/** The camera preview and the microphone/speaker check of the staging room and the activity lobby. */
@Composable
internal fun DevicePreview(
    videoView: () -> VideoView,
    microphoneOn: Boolean,
    onMicrophoneOn: (Boolean) -> Unit,
    cameraOn: Boolean,
    onCameraOn: (Boolean) -> Unit,
    onSwitchCamera: () -> Unit,
    onPlayTestSound: () -> Unit,
    audioDevices: List<AudioDevice>,
    selectedAudioDevice: AudioDevice?,
    onSelectAudioDevice: (AudioDevice) -> Unit,
) {
    // The arguments come in the staging room and activity lobby order: the video view, the
    // microphone and camera switches with their callbacks, switch camera, test sound, then the
    // audio devices.
    Text(stringResource(R.string.vip_preview_title), Modifier.padding(16.dp))
    // An aspect ratio of 0.75 makes the height width / 0.75, so a 360dp wide preview is 480dp
    // tall.
    HostedView(Modifier.fillMaxWidth().aspectRatio(0.75f), videoView)
    LabeledSwitch(stringResource(R.string.vip_microphone_on), microphoneOn, onMicrophoneOn)
    LabeledSwitch(stringResource(R.string.vip_camera_on), cameraOn, onCameraOn)
    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onSwitchCamera) { Text(stringResource(R.string.vip_switch_camera)) }
        OutlinedButton(onClick = onPlayTestSound) { Text(stringResource(R.string.vip_play_test_sound)) }
    }
    AudioDeviceChoice(audioDevices, selectedAudioDevice, onSelectAudioDevice)
}

/** The activity lobby's screen when camera/microphone access was refused: the way to the app settings. */
@Composable
fun PermissionsSetupContent(onExit: () -> Unit, onOpenSettings: () -> Unit) {
    // Unlike the staging room, this screen shows one fixed message and always offers the settings
    // button.
    Column(Modifier.fillMaxSize()) {
        VipTopBar(onBack = null, onExit = onExit)
        Column(Modifier.padding(24.dp)) {
            Text(stringResource(R.string.vip_permissions_needed))
            Button(onClick = onOpenSettings) { Text(stringResource(R.string.vip_open_settings)) }
        }
    }
}

/** The activity lobby's camera preview and microphone/speaker check. */
@Composable
fun VideoPreviewContent(
    uiState: VipLobbyUiState,
    onClose: () -> Unit,
    onExit: () -> Unit,
    onSwitchCamera: () -> Unit,
    onAudioEnabledChanged: (Boolean) -> Unit,
    onVideoEnabledChanged: (Boolean) -> Unit,
    onSelectAudioDevice: (AudioDevice) -> Unit,
    onPlayTestSound: () -> Unit,
    videoView: () -> VideoView,
    onOpenPhoneNumber: () -> Unit,
) {
    // uiState already holds on/enabled values, so they go to DevicePreview without the negation
    // the staging room needs.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The back slot is labelled close here instead of back.
        VipTopBar(onBack = onClose, onExit = onExit, backLabel = R.string.vip_close)
        DevicePreview(
            videoView, uiState.isAudioEnabled, onAudioEnabledChanged, uiState.isVideoEnabled, onVideoEnabledChanged,
            onSwitchCamera, onPlayTestSound, uiState.availableAudioDevices, uiState.selectedAudioDevice, onSelectAudioDevice,
        )
        // Unlike the staging room, Continue is always enabled here. It leads to the phone-number
        // page.
        Button(onClick = onOpenPhoneNumber, modifier = Modifier.padding(16.dp)) { Text(stringResource(R.string.vip_continue)) }
    }
}

/** The four survey questions: each choice goes to the callback of its question. */
@Composable
internal fun SurveyQuestions(state: VipSurveyState, onChoice: List<(String) -> Unit>) {
    // The index of each question is also the index into state.choices and onChoice. Both must have
    // at least four entries, or the lookups below throw.
    val questions = listOf(R.string.vip_survey_question_1, R.string.vip_survey_question_2, R.string.vip_survey_question_3, R.string.vip_survey_question_4)
    // Every question offers the same choices from one string array.
    val choices = stringArrayResource(R.array.vip_survey_choices)
    questions.forEachIndexed { index, question ->
        Text(stringResource(question), Modifier.padding(start = 16.dp, top = 12.dp))
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            choices.forEach { choice ->
                if (state.choices[index] == choice) Button(onClick = { onChoice[index](choice) }) { Text(choice) }
                else OutlinedButton(onClick = { onChoice[index](choice) }) { Text(choice) }
            }
        }
    }
}

@Composable
internal fun SurveyAnswer(onSubmit: (String) -> Unit) {
    // The text survives recomposition through remember, but it resets when the field leaves the
    // composition.
    var text by remember { mutableStateOf("") }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        label = { Text(stringResource(R.string.vip_survey_answer_hint)) },
        modifier = Modifier.fillMaxWidth().padding(16.dp),
    )
    // Submits whatever is typed, including an empty string.
    Button(onClick = { onSubmit(text) }, modifier = Modifier.padding(horizontal = 16.dp)) { Text(stringResource(R.string.vip_submit)) }
}

/** The survey after the interview: four questions and free text; skip or submit. */
@Composable
fun SurveyScreen(
    state: VipSurveyState,
    onSkip: () -> Unit,
    onSubmit: (String) -> Unit,
    onFirstChoice: (String) -> Unit,
    onSecondChoice: (String) -> Unit,
    onThirdChoice: (String) -> Unit,
    onFourthChoice: (String) -> Unit,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Only Skip sits in the top row, pushed to the right edge.
        Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onSkip) { Text(stringResource(R.string.vip_skip)) }
        }
        Text(stringResource(R.string.vip_survey_title), Modifier.padding(16.dp))
        // The list order ties the callbacks to the questions: the first callback answers question
        // 1, and so on up to question 4.
        SurveyQuestions(state, listOf(onFirstChoice, onSecondChoice, onThirdChoice, onFourthChoice))
        SurveyAnswer(onSubmit)
    }
}

/** The video call of this package's interview room: the interviewer's video, the self view and the call's controls. */
@Composable
fun VipInterviewRoomScreen(
    state: com.obmebex.android.jobsearch.vip.vipInterviewRoom.VipInterviewRoomState,
    onMuteChange: (Boolean) -> Unit,
    onVideoEnabledChange: (Boolean) -> Unit,
    getRemoteVideoView: () -> VideoView,
    getThumbnailVideoView: () -> VideoView,
    onSwitchCameraButtonClick: () -> Unit,
    onLeaveButtonClick: () -> Unit,
    onReportIssueButtonClick: () -> Unit,
    onCallMeButtonClick: () -> Unit,
    onSelfViewButtonClick: () -> Unit,
    onAudioOptionsClick: () -> Unit,
    onReportSubmit: (String) -> Unit,
    onReportCancel: () -> Unit,
    onCallMeSubmit: () -> Unit,
    onCallMeCancel: () -> Unit,
    onAudioDeviceChange: (AudioDevice) -> Unit,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text(stringResource(R.string.vip_interview_room), Modifier.padding(16.dp))
        // Report beats join-by-phone, and either one replaces the video and controls entirely.
        when {
            state.isReportScreenVisible -> ReportIssue(onReportSubmit, onReportCancel)
            state.isJoinByPhoneVisible -> CallMe(onCallMeSubmit, onCallMeCancel)
            else -> {
                HostedView(Modifier.fillMaxWidth().aspectRatio(0.75f), getRemoteVideoView)
                // The self view is drawn at 30% of the width with the same 3:4 shape as the remote
                // video, and only while isSelfViewVisible.
                if (state.isSelfViewVisible) HostedView(Modifier.fillMaxWidth(0.3f).aspectRatio(0.75f), getThumbnailVideoView)
                CallControls(state, onMuteChange, onVideoEnabledChange, onSwitchCameraButtonClick, onSelfViewButtonClick, onAudioOptionsClick, onAudioDeviceChange)
                Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onReportIssueButtonClick) { Text(stringResource(R.string.vip_report_issue)) }
                    OutlinedButton(onClick = onCallMeButtonClick) { Text(stringResource(R.string.vip_join_by_phone)) }
                    // Leave is the only filled button in the row.
                    Button(onClick = onLeaveButtonClick) { Text(stringResource(R.string.vip_leave)) }
                }
            }
        }
    }
}

/** The interview rooms' media controls: mute, camera off, switch camera, self view and the audio output (its choice when open). */
@Composable
internal fun CallControls(
    state: com.obmebex.android.jobsearch.vip.vipInterviewRoom.VipInterviewRoomState,
    onMute: (Boolean) -> Unit,
    onCameraOff: (Boolean) -> Unit,
    onSwitchCamera: () -> Unit,
    onSelfView: () -> Unit,
    onAudioOptions: () -> Unit,
    onAudioDevice: (AudioDevice) -> Unit,
) {
    // Here the switches follow the muted/off flags directly: on means muted or camera off. This is
    // the reverse of DevicePreview's on-means-active switches.
    LabeledSwitch(stringResource(R.string.vip_mute), state.isAudioMuted, onMute)
    LabeledSwitch(stringResource(R.string.vip_camera_off), state.isVideoDisabled, onCameraOff)
    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onSwitchCamera) { Text(stringResource(R.string.vip_switch_camera)) }
        OutlinedButton(onClick = onSelfView) { Text(stringResource(R.string.vip_self_view)) }
        OutlinedButton(onClick = onAudioOptions) { Text(stringResource(R.string.vip_audio_output)) }
    }
    // The device list appears only while the audio options are open.
    if (state.isAudioOptionsVisible) AudioDeviceChoice(state.audioDevices, state.selectedAudioDevice, onAudioDevice)
}

@Composable
internal fun ReportIssue(onSubmit: (String) -> Unit, onCancel: () -> Unit) {
    // The typed report lives only while this panel is composed. Cancel does not clear it, but
    // leaving the panel drops it.
    var text by remember { mutableStateOf("") }
    Column(Modifier.padding(16.dp)) {
        Text(stringResource(R.string.vip_report_issue))
        OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text(stringResource(R.string.vip_report_hint)) })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onCancel) { Text(stringResource(R.string.vip_cancel)) }
            // Sends the current text, even if it is empty.
            Button(onClick = { onSubmit(text) }) { Text(stringResource(R.string.vip_submit)) }
        }
    }
}

/**
 * Shows a fixed message. onCallMe gets no phone number or other argument from this panel.
 */
@Composable
internal fun CallMe(onCallMe: () -> Unit, onCancel: () -> Unit) {
    Column(Modifier.padding(16.dp)) {
        Text(stringResource(R.string.vip_join_by_phone))
        Text(stringResource(R.string.vip_call_me_message))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onCancel) { Text(stringResource(R.string.vip_cancel)) }
            Button(onClick = onCallMe) { Text(stringResource(R.string.vip_call_me)) }
        }
    }
}
