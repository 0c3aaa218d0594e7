package com.obmebex.android.jobsearch.vip.vipchat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.SavedStateHandle
import com.obmebex.android.jobsearch.vip.VipService
import com.twilio.conversations.Message

/** One chat message as the room shows it; [twilioIndex] is its index in the conversation. */
data class VipChatMessage(val sid: String, val twilioIndex: Long, val author: String, val body: String, val isMine: Boolean)

/** The chat with the interviewer. */
data class VipChatState(
    val messages: List<VipChatMessage> = emptyList(),
    val messageInput: String = "",
    val unreadMessageCount: Int = 0,
    /** Index of the last message read; -1: none. */
    val lastReadMessageIndex: Long = -1,
    val wouldAutoScroll: Boolean = true,
    /** identity -> name of the people in the chat. */
    val participantNames: Map<String, String> = emptyMap(),
    /** Unique name of the interview's conversation. */
    val conversationName: String = "",
)

/** The request for a chat token: whose. */
data class ChatTokenRequest(val participantId: String)

/** The interview room's chat (nav argument vipParticipantId): its messages and read state, and its token. */
class ChatViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val service = VipService()
    private val participantId: String = savedStateHandle["vipParticipantId"] ?: ""

    var uiState: VipChatState by mutableStateOf(VipChatState())
        private set

    fun tokenRequest(): ChatTokenRequest = ChatTokenRequest(participantId)

    /** A Conversations access token for [request] ("" if none); also notes the interview's conversation. */
    suspend fun fetchToken(request: ChatTokenRequest): String {
        val (token, conversation) = service.chatToken(request.participantId) ?: return ""
        uiState = uiState.copy(conversationName = conversation)
        return token
    }

    /** Adds [messages] (known ones once), in conversation order. */
    fun addMessages(messages: List<Message>) {
        val known = uiState.messages.associateBy { it.sid }
        val added = messages.filter { it.sid !in known }.map { VipChatMessage(it.sid, it.messageIndex, it.author, it.body, it.author == participantId) }
        uiState = uiState.copy(messages = (uiState.messages + added).sortedBy { it.twilioIndex })
    }

    fun setMessageText(text: String) {
        uiState = uiState.copy(messageInput = text)
    }

    fun setUnreadMessageCount(count: Int) {
        uiState = uiState.copy(unreadMessageCount = count)
    }

    fun setLastReadMessageIndex(index: Long?) {
        uiState = uiState.copy(lastReadMessageIndex = index ?: -1)
    }

    fun setWouldAutoScroll(wouldAutoScroll: Boolean) {
        uiState = uiState.copy(wouldAutoScroll = wouldAutoScroll)
    }

    /** Fetches the names of the chat's participants. */
    suspend fun syncParticipantInfo(participantId: String) {
        service.chatParticipants(participantId)?.let { uiState = uiState.copy(participantNames = it) }
    }
}
