// Stand-in for Twilio Conversations' Conversation (conversations-android is not served here): one
// client's view of a conversation held by ConversationsService.
package com.twilio.conversations

import com.twilio.util.ErrorInfo

class Conversation internal constructor(private val stored: ConversationsService.Stored, private val identity: String) {
    enum class ConversationStatus { JOINED, NOT_PARTICIPATING }

    enum class UpdateReason { STATUS, LAST_MESSAGE, UNIQUE_NAME, FRIENDLY_NAME, ATTRIBUTES, LAST_READ_MESSAGE_INDEX }

    internal val listeners = mutableListOf<ConversationListener>()

    val sid: String get() = stored.sid
    val uniqueName: String? get() = stored.uniqueName
    val friendlyName: String get() = stored.friendlyName

    val status: ConversationStatus
        get() = if (participant() != null) ConversationStatus.JOINED else ConversationStatus.NOT_PARTICIPATING

    /** The read horizon of this client's participant, null while nothing was marked read. */
    val lastReadMessageIndex: Long? get() = participant()?.lastReadMessageIndex

    private fun participant(): Participant? = synchronized(ConversationsService) { stored.participants[identity] }

    fun addListener(listener: ConversationListener) {
        listeners += listener
        synchronized(ConversationsService) { if (this !in stored.views) stored.views += this }
    }

    fun removeListener(listener: ConversationListener) {
        listeners -= listener
    }

    fun removeAllListeners() {
        listeners.clear()
        synchronized(ConversationsService) { stored.views -= this }
    }

    fun join(listener: StatusListener) {
        ConversationsService.join(stored, identity)
        ConversationsService.main.post { listener.onSuccess() }
    }

    fun getLastMessages(count: Int, listener: CallbackListener<List<Message>>) = whenParticipant(listener) {
        synchronized(ConversationsService) { stored.messages.takeLast(count) }
    }

    /** Messages after the read horizon; null while no horizon was set. */
    fun getUnreadMessagesCount(listener: CallbackListener<Long?>) = whenParticipant(listener) { unreadCount(it) }

    fun setAllMessagesRead(listener: CallbackListener<Long?>) = whenParticipant(listener) {
        it.lastReadMessageIndex = synchronized(ConversationsService) { stored.messages.lastOrNull()?.messageIndex }
        unreadCount(it)
    }

    /**
     * Only the horizon changes here and no listener hears of it, whereas the Conversations SDK
     * reports a new read horizon to client listeners through onConversationUpdated with
     * LAST_READ_MESSAGE_INDEX.
     */
    fun setLastReadMessageIndex(index: Long, listener: CallbackListener<Long?>) = whenParticipant(listener) {
        it.lastReadMessageIndex = index
        unreadCount(it)
    }

    fun prepareMessage(): MessageBuilder = MessageBuilder()

    inner class MessageBuilder internal constructor() {
        private var body = ""

        fun setBody(body: String): MessageBuilder = apply { this.body = body }

        fun buildAndSend(listener: CallbackListener<Message>) = whenParticipant(listener) {
            ConversationsService.send(stored, identity, body)
        }
    }

    private fun unreadCount(participant: Participant): Long? {
        val horizon = participant.lastReadMessageIndex ?: return null
        return synchronized(ConversationsService) { stored.messages.count { it.messageIndex > horizon }.toLong() }
    }

    private fun <T> whenParticipant(listener: CallbackListener<T>, work: (Participant) -> T) {
        val participant = participant()
        if (participant == null) {
            ConversationsService.main.post { listener.onError(ErrorInfo(NOT_A_PARTICIPANT, "User is not a participant of $sid", 403)) }
        } else {
            val result = work(participant)
            ConversationsService.main.post { listener.onSuccess(result) }
        }
    }

    companion object {
        const val NOT_A_PARTICIPANT = 50400
    }
}
