// Stand-in for Twilio Conversations' message, participant and user objects (conversations-android is
// not served here); they are held by ConversationsService.
package com.twilio.conversations

import java.util.Date

class Message internal constructor(
    val sid: String,
    val messageIndex: Long,
    val author: String,
    val body: String,
    val conversationSid: String,
    val dateCreatedAsDate: Date,
) {
    enum class UpdateReason { BODY, ATTRIBUTES, DELIVERY_RECEIPT, SUBJECT, METADATA }
}

class Participant internal constructor(val sid: String, val identity: String, val conversationSid: String) {
    var lastReadMessageIndex: Long? = null
        internal set

    enum class UpdateReason { LAST_READ_MESSAGE_INDEX, LAST_READ_TIMESTAMP, ATTRIBUTES }
}

class User internal constructor(val identity: String) {
    enum class UpdateReason { FRIENDLY_NAME, ATTRIBUTES, REACHABILITY_ONLINE, REACHABILITY_NOTIFIABLE }
}
