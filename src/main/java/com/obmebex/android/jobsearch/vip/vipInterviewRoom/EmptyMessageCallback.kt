/*
 * Message callback with both handlers empty, usable wherever a send needs a listener.
 */
package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import com.twilio.conversations.CallbackListener
import com.twilio.conversations.Message
import com.twilio.util.ErrorInfo

// Ignores the outcome of sending a message
class EmptyMessageCallback internal constructor() : CallbackListener<Message> {
    override fun onSuccess(result: Message) {}

    /**
     * Send failures are neither logged nor passed on.
     */
    override fun onError(errorInfo: ErrorInfo) {}
}
