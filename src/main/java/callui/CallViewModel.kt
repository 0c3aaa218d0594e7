package callui

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.twilio.audioswitch.AudioDevice

/** What the call screens show: the caller, the permissions, the audio route and the mute state. */
data class CallUiState(
    val caller: String = "",
    val hasRecordAudioPermission: Boolean = false,
    val hasBluetoothPermission: Boolean = false,
    val selectedAudioDevice: AudioDevice? = null,
    val availableAudioDevices: List<AudioDevice> = emptyList(),
    val isMuted: Boolean = false,
)

/** State of the call screen of VoiceActivity; the activity feeds it, the screens read [uiState]. */
class CallViewModel : ViewModel() {
    /**
     * The mutable state stays private. The screens get it read-only through uiState.
     */
    private val state = mutableStateOf(CallUiState())
    val uiState: State<CallUiState> get() = state

    fun setCaller(caller: String) = update { copy(caller = caller) }
    fun setRecordAudioPermission(granted: Boolean) = update { copy(hasRecordAudioPermission = granted) }
    fun setBluetoothPermission(granted: Boolean) = update { copy(hasBluetoothPermission = granted) }
    /**
     * Null means no device is selected, and the ongoing screen then marks none.
     */
    fun setSelectedAudioDevice(device: AudioDevice?) = update { copy(selectedAudioDevice = device) }
    fun setAvailableAudioDevices(devices: List<AudioDevice>) = update { copy(availableAudioDevices = devices) }
    fun setMuted(muted: Boolean) = update { copy(isMuted = muted) }

    /**
     * Each setter replaces the whole state with a changed copy. Readers of uiState therefore see
     * one consistent value and recompose on each change.
     */
    private inline fun update(change: CallUiState.() -> CallUiState) {
        state.value = state.value.change()
    }
}
