/*
 * Two stateless Compose screens of a call: the ringing screen and the call in progress. Each reads
 * a CallUiState snapshot through State, so it recomposes whenever the view model replaces that
 * state. Every button only calls one of the lambdas it was given (answer, decline, mute, device,
 * end). What a button changes shows up on screen only after the caller updates the state, for
 * example through CallViewModel's setters.
 */
package callui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obmebex.android.jobsearch.R
import com.twilio.audioswitch.AudioDevice

/** The ringing screen: who calls, with Decline and Answer. [designHeight] is the screen height the layout is spread over. */
@Composable
fun IncomingCallScreen(
    uiState: State<CallUiState>,
    designHeight: Dp,
    acceptCall: () -> Unit,
    rejectCall: () -> Unit,
) {
    // Reading uiState.value during composition subscribes the screen, so a new caller name redraws
    // it.
    val state = uiState.value
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.primaryContainer) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The spacers take fixed shares of designHeight: with 800.dp the label starts 160.dp
            // down and the buttons sit 320.dp below the caller's name.
            Spacer(Modifier.height(designHeight * 0.2f))
            Text(stringResource(R.string.call_incoming), color = Color.White)
            Text(state.caller, color = Color.White, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(designHeight * 0.4f))
            // Decline and Answer sit side by side, 48.dp apart; neither one changes this screen
            // itself.
            Row(horizontalArrangement = Arrangement.spacedBy(48.dp)) {
                Button(onClick = rejectCall, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD60A25))) {
                    Text(stringResource(R.string.c2c_notification_decline))
                }
                Button(onClick = acceptCall, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E8E3E))) {
                    Text(stringResource(R.string.c2c_notification_answer))
                }
            }
        }
    }
}

/** The call in progress: the caller, mute, the audio devices to route to, and End call. */
@Composable
fun OngoingCallScreen(
    uiState: State<CallUiState>,
    selectAudioDevice: (AudioDevice) -> Unit,
    applyMute: (Boolean) -> Unit,
    endCall: () -> Unit,
) {
    // As on the ringing screen, this value read ties recomposition to the view model's state.
    val state = uiState.value
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.primaryContainer) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource(R.string.call_ongoing), color = Color.White)
            Text(state.caller, color = Color.White, style = MaterialTheme.typography.headlineMedium)
            // The click sends the opposite of the mute state shown now, so the label flips only
            // once that state is updated.
            OutlinedButton(onClick = { applyMute(!state.isMuted) }) {
                Text(stringResource(if (state.isMuted) R.string.call_unmute else R.string.call_mute), color = Color.White)
            }
            // There is one button per available device; an empty list shows none, leaving only
            // mute and End call.
            state.availableAudioDevices.forEach { device ->
                val selected = device == state.selectedAudioDevice
                // The selected device's button is disabled and carries a check mark; a null
                // selection leaves every device button enabled.
                OutlinedButton(onClick = { selectAudioDevice(device) }, enabled = !selected) {
                    Text(if (selected) "✓ ${device.name}" else device.name, color = Color.White)
                }
            }
            // End call uses the same container color as Decline on the ringing screen.
            Button(onClick = endCall, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD60A25))) {
                Text(stringResource(R.string.call_end))
            }
        }
    }
}
