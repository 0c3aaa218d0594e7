package com.obmebex.android.jobsearch.vip

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.twilio.audioswitch.AudioDevice

/** The camera preview of the activity lobby: audio/video switches and the audio devices. */
data class VipLobbyUiState(
    val isAudioEnabled: Boolean = true,
    val isVideoEnabled: Boolean = true,
    val selectedAudioDevice: AudioDevice? = null,
    val availableAudioDevices: List<AudioDevice> = emptyList(),
)

/** The VIP lobby: the lobby page's error state and the activity lobby's preview settings and room link. */
class VipLobbyViewModel : ViewModel() {
    /**
     * Built with its default constructor, which takes its Context from Koin's global context, so
     * Koin must be started before this ViewModel is made.
     */
    private val service = VipService()

    private var error by mutableStateOf(false)

    /**
     * Each setter replaces the whole value with a copy, so a reader gets one consistent snapshot
     * and Compose recomposes on any single field change.
     */
    var uiState: VipLobbyUiState by mutableStateOf(VipLobbyUiState())
        private set

    fun hasError(): Boolean = error

    fun onError() {
        error = true
    }

    fun onReload() {
        error = false
    }

    fun setSelectedAudioDevice(device: AudioDevice?) {
        uiState = uiState.copy(selectedAudioDevice = device)
    }

    fun setAvailableAudioDevices(devices: List<AudioDevice>) {
        uiState = uiState.copy(availableAudioDevices = devices)
    }

    fun setAudioEnabled(enabled: Boolean) {
        uiState = uiState.copy(isAudioEnabled = enabled)
    }

    fun setVideoEnabled(enabled: Boolean) {
        uiState = uiState.copy(isVideoEnabled = enabled)
    }

    /** The participant's interview room link, or "" when the backend has none. */
    suspend fun getStagingRoomUrl(participantId: String): String = service.stagingRoomUrl(participantId).orEmpty()
}
