/*
 * Logs when the chat client accepts a refreshed access token.
 */
package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import com.twilio.conversations.StatusListener
import com.obmebex.android.jobsearch.IndeedLogger as Logger

/**
 * Stateless singleton; errors fall to the interface's own onError.
 */
internal object TokenRefreshListener : StatusListener {

    override fun onSuccess() {
        Logger.info("vip-interview-room", "Refreshed vip chat access token.")
    }
}
