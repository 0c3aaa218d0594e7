// Stand-in for Twilio Conversations' ConversationsClient (conversations-android is not served here):
// a client signed in with an access token to the in-memory ConversationsService. It reports its
// synchronization after creation and warns before its token expires, as the SDK does.
package com.twilio.conversations

import android.content.Context
import com.twilio.util.ErrorInfo

class ConversationsClient private constructor(private var identity: String) {
    enum class SynchronizationStatus { STARTED, CONVERSATIONS_COMPLETED, COMPLETED, FAILED }

    enum class ConnectionState { CONNECTING, CONNECTED, DISCONNECTED, DENIED, ERROR, FATAL_ERROR }

    /**
     * Properties carries no settings in this stub: its builder has no setters, unlike the SDK's,
     * which takes settings such as the region.
     */
    class Properties private constructor() {
        class Builder internal constructor() {
            fun createProperties(): Properties = Properties()
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    private val listeners = mutableListOf<ConversationsClientListener>()
    private val views = mutableMapOf<String, Conversation>()
    private val expiryWarning = Runnable { listeners.toList().forEach { it.onTokenAboutToExpire() } }
    private val expiry = Runnable { listeners.toList().forEach { it.onTokenExpired() } }

    val myIdentity: String get() = identity

    /** The conversations this user takes part in. */
    val myConversations: List<Conversation>
        get() = ConversationsService.conversationsOf(identity).map { view(it) }

    fun addListener(listener: ConversationsClientListener) {
        listeners += listener
    }

    fun removeListener(listener: ConversationsClientListener) {
        listeners -= listener
    }

    fun removeAllListeners() = listeners.clear()

    fun getConversation(sidOrUniqueName: String, listener: CallbackListener<Conversation>) {
        val stored = ConversationsService.find(sidOrUniqueName)
        ConversationsService.main.post {
            if (stored == null) listener.onError(ErrorInfo(CONVERSATION_NOT_FOUND, "Conversation not found", 404))
            else listener.onSuccess(view(stored))
        }
    }

    /** Creates a conversation named [friendlyName] (no unique name); the creator has not joined it yet. */
    fun createConversation(friendlyName: String, listener: CallbackListener<Conversation>) {
        val stored = ConversationsService.find(ConversationsService.createConversation(null, friendlyName))!!
        ConversationsService.main.post { listener.onSuccess(view(stored)) }
    }

    fun updateToken(token: String, listener: StatusListener) {
        val granted = ConversationsService.identityOf(token)
        ConversationsService.main.post {
            if (granted == null || granted.first != identity) {
                listener.onError(ErrorInfo(TOKEN_INVALID, "Access token invalid", 401))
            } else {
                schedule(granted.second)
                listener.onSuccess()
            }
        }
    }

    private fun view(stored: ConversationsService.Stored): Conversation = views.getOrPut(stored.sid) { Conversation(stored, identity) }

    private fun schedule(expirySeconds: Long) {
        val main = ConversationsService.main
        main.removeCallbacks(expiryWarning)
        main.removeCallbacks(expiry)
        val left = expirySeconds * 1000 - System.currentTimeMillis()
        main.postDelayed(expiryWarning, (left - WARNING_MS).coerceAtLeast(0))
        main.postDelayed(expiry, left.coerceAtLeast(0))
    }

    private fun synchronize() {
        listeners.toList().forEach { it.onConnectionStateChange(ConnectionState.CONNECTED) }
        for (status in listOf(SynchronizationStatus.STARTED, SynchronizationStatus.CONVERSATIONS_COMPLETED, SynchronizationStatus.COMPLETED)) {
            listeners.toList().forEach { it.onClientSynchronization(status) }
        }
    }

    companion object {
        const val TOKEN_INVALID = 20101
        const val CONVERSATION_NOT_FOUND = 50350

        /** The SDK warns this long before the token expires. */
        const val WARNING_MS = 3 * 60 * 1000L

        /** Signs in with [token]; the client reports its synchronization to its listeners right after [listener] got it. */
        @JvmStatic
        fun create(context: Context, token: String, properties: Properties, listener: CallbackListener<ConversationsClient>) {
            // The context and properties are never read here, while the SDK's create uses them to
            // build its client; only the token decides between onError and onSuccess.
            val granted = ConversationsService.identityOf(token)
            val main = ConversationsService.main
            if (granted == null) {
                main.post { listener.onError(ErrorInfo(TOKEN_INVALID, "Access token invalid", 401)) }
                return
            }
            val client = ConversationsClient(granted.first)
            client.schedule(granted.second)
            main.post {
                listener.onSuccess(client)
                main.post { client.synchronize() }
            }
        }
    }
}
