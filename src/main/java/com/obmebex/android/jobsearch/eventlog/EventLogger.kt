package com.obmebex.android.jobsearch.eventlog

import analytics.EventContext
import com.misanor.eventlogger.slog.SlogEvent
import java.util.UUID

/** The app's event logging: one session id for the process, and [log] (the same as [EventLogging.log]). */
class EventLogger {
    /**
     * Generated once, when this EventLogger is created.
     */
    val sessionId: String = UUID.randomUUID().toString()

    companion object {
        @JvmStatic
        fun log(context: EventContext, event: SlogEvent) = EventLogging.log(context, event)
    }
}
