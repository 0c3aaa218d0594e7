package com.obmebex.android.jobsearch.vip

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.twilio.audioswitch.AudioDevice

/** What the staging room shows and the choices made there, which the interview room takes over. */
data class RsvpUiState(
    val isPermissionGranted: Boolean = false,
    val showPermissionSettings: Boolean = false,
    val isAudioMuted: Boolean = false,
    val isVideoDisabled: Boolean = false,
    val selectedAudioDevice: AudioDevice? = null,
    val audioDevices: List<AudioDevice> = emptyList(),
    val showError: Boolean = false,
    val isUrlReady: Boolean = false,
)

/**
 * The interview (rsvp) the VIP screens of the launch activity are about, shared by them
 * (activity-scoped): its id and the camera, microphone and audio device choices.
 */
class RsvpViewModel : ViewModel() {
    /**
     * Each view model makes its own service.
     */
    private val service = VipService()

    /**
     * Compose state, so composables that read it redraw when it changes. Only updateRsvpUuid sets
     * it.
     */
    var rsvpUuid: String by mutableStateOf("")
        private set

    /**
     * Replaced as a whole, never mutated, so every change notifies Compose readers.
     */
    var uiState: RsvpUiState by mutableStateOf(RsvpUiState())
        private set

    fun updateRsvpUuid(rsvpUuid: String) {
        this.rsvpUuid = rsvpUuid
    }

    /**
     * Each update copies the state with one field changed; the rest carry over.
     */
    fun updatePermissionGranted(granted: Boolean) = update { copy(isPermissionGranted = granted) }

    fun updateShowPermissionSettings(show: Boolean) = update { copy(showPermissionSettings = show) }

    fun updateAudioMuted(muted: Boolean) = update { copy(isAudioMuted = muted) }

    fun updateVideoDisabled(disabled: Boolean) = update { copy(isVideoDisabled = disabled) }

    fun updateSelectedAudioDevice(device: AudioDevice?) = update { copy(selectedAudioDevice = device) }

    fun updateAudioDevices(devices: List<AudioDevice>) = update { copy(audioDevices = devices) }

    fun updateShowError(show: Boolean) = update { copy(showError = show) }

    fun updateUrlReady(ready: Boolean) = update { copy(isUrlReady = ready) }

    /** The link of the participant's interview room, or "" when the backend has none. */
    suspend fun getStagingRoomUrl(participantId: String): String = service.stagingRoomUrl(participantId).orEmpty()

    /**
     * The current state is read, changed and written back in one step on the caller's thread.
     */
    private fun update(change: RsvpUiState.() -> RsvpUiState) {
        uiState = uiState.change()
    }
}
