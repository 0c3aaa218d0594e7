package com.obmebex.android.jobsearch.eventlog

import analytics.EventContext
import com.misanor.eventlogger.slog.SlogEvent
import java.util.concurrent.Future

/** Logs a slog event through an event context, which adds its own fields and hands it to the sender. */
object EventLogging {
    @JvmStatic
    fun log(context: EventContext, event: SlogEvent): Future<Int> = context.log(event)
}
