package com.obmebex.android.jobsearch.error

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.misanor.eventlogger.slog.SlogEvent
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.eventlog.EventLogSender
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The error events the error screens send; [eventType] is the logged event's type. */
enum class ErrorEventType(val eventType: String) {
    ErrorReport("error.report"),
}

/** How preparing an error report ended. */
sealed class EmailResult {
    /** No app can send e-mail. */
    object NoEmailApp : EmailResult()

    /** The e-mail to start. */
    class Launched(val intent: Intent) : EmailResult()

    /** The report was given up before it was ready (the screen went away). */
    object Dismissed : EmailResult()
}

/**
 * Logs the error report (session id, error source and exception dump) through [sender], then builds
 * the e-mail that carries the same details, so the logged event can be found from the mail.
 */
suspend fun sendErrorReport(
    context: Context,
    sessionId: String,
    sender: EventLogSender,
    type: ErrorEventType,
    errorSource: String,
    exception: String?,
    callback: (EmailResult) -> Unit,
) {
    try {
        val event = SlogEvent.Builder(type.eventType)
            .put("errorSource", errorSource)
            .put("exception", exception)
            .build()
        // get() blocks until the event is sent, so it runs on IO, and the e-mail is built only
        // afterwards. A failed send propagates, and [callback] is not called.
        withContext(Dispatchers.IO) {
            sender.send(event, mapOf("source" to "error", "sessionId" to sessionId)).get()
        }
        // For example, session "abc", source "launch" and no exception give "Session: abc\nSource:
        // launch\n\n".
        val body = "Session: $sessionId\nSource: $errorSource\n\n${exception.orEmpty()}"
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.error_report_email)))
            .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.error_report_subject))
            .putExtra(Intent.EXTRA_TEXT, body)
        // A null result means no installed app handles "mailto:".
        callback(if (intent.resolveActivity(context.packageManager) == null) EmailResult.NoEmailApp else EmailResult.Launched(intent))
    } catch (e: CancellationException) {
        // The screen learns the report was dropped. Rethrowing keeps the coroutine cancelled.
        callback(EmailResult.Dismissed)
        throw e
    }
}
