/*
 * Adapts the suspending template fetch to a callback API. It launches the fetch in the given scope
 * and reports either the list or a converted error to the listener. It returns a token that
 * cancels the launched job.
 */
package com.twilio.conversations.content

import com.twilio.conversations.CallbackListener
import com.twilio.conversations.CancellationToken
import com.twilio.conversations.internal.CallbackListenerForwarder
import com.twilio.util.ErrorReason
import com.twilio.util.getLogger
import com.twilio.util.toTwilioException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun ContentClient.getContentTemplates(coroutineScope: CoroutineScope, listener: CallbackListener<List<ContentTemplate>>): CancellationToken {
    val listenerForwarder = CallbackListenerForwarder(listener)

    val job = coroutineScope.launch {
        // runCatching catches every Throwable, so any failure from the fetch, cancellation
        // included, goes to onFailure.
        runCatching { this@getContentTemplates.getContentTemplates() }.fold(
            onSuccess = { contentTemplates ->
                listenerForwarder.onSuccess(contentTemplates)
            },
            onFailure = { e ->
                val twilioException = e.toTwilioException(ErrorReason.ContentTemplatesFetchError)
                this.getLogger().e("Error fetching content templates", twilioException)
                listenerForwarder.onError(twilioException.errorInfo)
            }
        )
    }

    // Cancelling the token cancels only this job, not the caller's scope.
    return CancellationToken {
        job.cancel()
    }
}
