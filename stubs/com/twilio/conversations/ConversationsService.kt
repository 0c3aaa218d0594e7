// Stand-in for Twilio's Conversations cloud (conversations-android and its service are not to be had
// here): an in-memory store of conversations, their participants and messages. Clients of the same
// process share it, so the app's client and an interviewer (a test, or the stand-in backend that sets
// up the interview's conversation) see the same conversation; sending a message stores it and tells
// every listener of that conversation.
package com.twilio.conversations

import android.os.Handler
import android.os.Looper
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import com.obmebex.standin.jwtPayload

object ConversationsService {
    internal class Stored(val sid: String, val uniqueName: String?, val friendlyName: String) {
        val participants = LinkedHashMap<String, Participant>()
        val messages = mutableListOf<Message>()
        val views = mutableListOf<Conversation>()
    }

    private val ids = AtomicInteger()
    private val conversations = mutableListOf<Stored>()
    internal val main = Handler(Looper.getMainLooper())

    /** Creates a conversation (as the backend does through Twilio's REST API) and returns its sid. */
    @Synchronized
    fun createConversation(uniqueName: String?, friendlyName: String = uniqueName.orEmpty()): String {
        require(uniqueName == null || find(uniqueName) == null) { "Conversation $uniqueName already exists" }
        // Sids here are a two-letter prefix followed by a process-wide counter, such as CH1 or
        // MB2. Twilio's real sids are 34 characters long: the prefix followed by 32 hex digits.
        val stored = Stored("CH" + ids.incrementAndGet(), uniqueName, friendlyName)
        conversations += stored
        return stored.sid
    }

    /** Adds [identity] to the conversation [sidOrUniqueName] (idempotent); false if there is no such conversation. */
    @Synchronized
    fun addParticipant(sidOrUniqueName: String, identity: String): Boolean {
        val stored = find(sidOrUniqueName) ?: return false
        join(stored, identity)
        return true
    }

    /** [author] (e.g. the interviewer) sends [body] to the conversation [sidOrUniqueName]. */
    @Synchronized
    fun sendMessage(sidOrUniqueName: String, author: String, body: String): Message {
        val stored = requireNotNull(find(sidOrUniqueName)) { "No conversation $sidOrUniqueName" }
        return send(stored, author, body)
    }

    @Synchronized
    fun messages(sidOrUniqueName: String): List<Message> = find(sidOrUniqueName)?.messages?.toList().orEmpty()

    @Synchronized
    fun participants(sidOrUniqueName: String): List<Participant> = find(sidOrUniqueName)?.participants?.values?.toList().orEmpty()

    /** How many clients listen to the conversation [sidOrUniqueName]. */
    @Synchronized
    fun listeners(sidOrUniqueName: String): Int = find(sidOrUniqueName)?.views?.count { it.listeners.isNotEmpty() } ?: 0

    @Synchronized
    fun reset() = conversations.clear()

    @Synchronized
    internal fun find(sidOrUniqueName: String): Stored? =
        conversations.firstOrNull { it.sid == sidOrUniqueName || (it.uniqueName != null && it.uniqueName == sidOrUniqueName) }

    @Synchronized
    internal fun conversationsOf(identity: String): List<Stored> = conversations.filter { identity in it.participants }

    @Synchronized
    internal fun join(stored: Stored, identity: String): Participant {
        stored.participants[identity]?.let { return it }
        val participant = Participant("MB" + ids.incrementAndGet(), identity, stored.sid)
        stored.participants[identity] = participant
        stored.views.toList().forEach { view -> main.post { view.listeners.toList().forEach { it.onParticipantAdded(participant) } } }
        return participant
    }

    @Synchronized
    internal fun send(stored: Stored, author: String, body: String): Message {
        val message = Message("IM" + ids.incrementAndGet(), stored.messages.size.toLong(), author, body, stored.sid, Date())
        stored.messages += message
        stored.views.toList().forEach { view -> main.post { view.listeners.toList().forEach { it.onMessageAdded(message) } } }
        return message
    }

    /** The identity a Conversations access token grants (`grants.identity` with a `grants.chat` grant), with its expiry (epoch seconds). */
    internal fun identityOf(token: String): Pair<String, Long>? = runCatching {
        val payload = jwtPayload(token) ?: return null
        val grants = payload.getJSONObject("grants")
        val exp = payload.optLong("exp", 0)
        if (grants.optJSONObject("chat") == null || exp * 1000 < System.currentTimeMillis()) return null
        grants.getString("identity").takeIf { it.isNotEmpty() }?.let { it to exp }
    }.getOrNull()
}
