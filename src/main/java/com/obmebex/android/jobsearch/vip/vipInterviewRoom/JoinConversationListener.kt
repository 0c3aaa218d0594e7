/*
 * Status listener for joining a chat conversation: a failure is logged, and a success hands the
 * conversation to the fragment for live events and its message history.
 */
package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import com.twilio.conversations.Conversation
import com.twilio.conversations.StatusListener
import com.twilio.util.ErrorInfo
import com.obmebex.android.jobsearch.IndeedLogger as Logger

// On joining, starts listening to the conversation and loads its recent messages
class JoinConversationListener internal constructor(
    private val conversation: Conversation,
    private val fragment: VipInterviewRoomFragment
) : StatusListener {

    override fun onError(errorInfo: ErrorInfo) {
        // Only the error message is logged; nothing here retries the join.
        Logger.error("vip-interview-room", "Error joining conversation: ${errorInfo.message}")
    }

    override fun onSuccess() {
        Logger.debug("vip-interview-room", "Joined conversation")
        // The fragment's listener is attached before the history load starts.
        conversation.addListener(fragment.conversationListener)
        fragment.loadRecentMessages(conversation)
    }
}
