package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.obmebex.android.jobsearch.vip.VipService
import com.twilio.audioswitch.AudioDevice
import com.twilio.video.VideoTrack
import kotlinx.coroutines.launch

/** What the interview room shows. */
data class VipInterviewRoomState(
    val isAudioMuted: Boolean = false,
    val isVideoDisabled: Boolean = false,
    val selectedAudioDevice: AudioDevice? = null,
    val audioDevices: List<AudioDevice> = emptyList(),
    val isAudioOptionsVisible: Boolean = false,
    val isReportScreenVisible: Boolean = false,
    val isJoinByPhoneVisible: Boolean = false,
    val isCallMeRequested: Boolean = false,
    val isSelfViewVisible: Boolean = true,
    val isChatVisible: Boolean = false,
    val isChatOpen: Boolean = false,
    val orientation: Int = Configuration.ORIENTATION_PORTRAIT,
    val isLandscape: Boolean = false,
    val currentPage: Int = 0,
    val remoteIdentity: String? = null,
    val remoteVideoTrack: VideoTrack? = null,
    val isCallEnded: Boolean = false,
) {
    companion object {
        /** The room's tip pages (0 until PAGE_COUNT). */
        const val PAGE_COUNT = 3
    }
}

/**
 * The interview room of a participant (nav argument vipParticipantId): its UI state, and the
 * backend calls for the video room (access token, room name, the page after the call), issue
 * reports and "call me" requests.
 */
class VipInterviewRoomViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val service = VipService()
    private val participantId: String = savedStateHandle["vipParticipantId"] ?: ""

    var uiState: VipInterviewRoomState by mutableStateOf(VipInterviewRoomState())
        private set

    private fun update(change: VipInterviewRoomState.() -> VipInterviewRoomState) {
        uiState = uiState.change()
    }

    fun setAudioMuted(muted: Boolean) = update { copy(isAudioMuted = muted) }

    fun setVideoDisabled(disabled: Boolean) = update { copy(isVideoDisabled = disabled) }

    fun setSelectedAudioDevice(device: AudioDevice?) = update { copy(selectedAudioDevice = device) }

    fun setAudioDevices(devices: List<AudioDevice>) = update { copy(audioDevices = devices) }

    fun setAudioOptionsVisible(visible: Boolean) = update { copy(isAudioOptionsVisible = visible) }

    fun setReportScreenVisible(visible: Boolean) = update { copy(isReportScreenVisible = visible) }

    fun setJoinByPhoneVisible(visible: Boolean) = update { copy(isJoinByPhoneVisible = visible) }

    fun toggleSelfView() = update { copy(isSelfViewVisible = !isSelfViewVisible) }

    fun setChatVisible(visible: Boolean) = update { copy(isChatVisible = visible) }

    fun setChatOpen(open: Boolean) = update { copy(isChatOpen = open) }

    fun setOrientation(orientation: Int) = update { copy(orientation = orientation) }

    fun setLandscape(landscape: Boolean) = update { copy(isLandscape = landscape) }

    fun setCurrentPage(page: Int) = update { copy(currentPage = page.coerceIn(0, VipInterviewRoomState.PAGE_COUNT - 1)) }

    /** The remote participant shown (null: nobody), with their video track. */
    fun setRemoteParticipant(identity: String?, videoTrack: VideoTrack?) = update { copy(remoteIdentity = identity, remoteVideoTrack = videoTrack) }

    fun setCallEnded(ended: Boolean) = update { copy(isCallEnded = ended) }

    /** Asks the backend to call this participant instead. */
    fun requestCallMe() {
        update { copy(isCallMeRequested = true) }
        viewModelScope.launch { requestCallback(participantId) }
    }

    suspend fun fetchAccessToken(participantId: String): String = service.videoToken(participantId).orEmpty()

    suspend fun fetchRoomName(participantId: String): String = service.roomName(participantId).orEmpty()

    /** The video room's name and the page to open after the interview ("" for each the backend lacks). */
    suspend fun fetchRoom(participantId: String): Pair<String, String> = service.room(participantId) ?: ("" to "")

    suspend fun submitReport(participantId: String, text: String, roomUrl: String?): Boolean = service.submitReport(participantId, text, roomUrl)

    suspend fun requestCallback(participantId: String): Boolean = service.requestCallback(participantId)
}
