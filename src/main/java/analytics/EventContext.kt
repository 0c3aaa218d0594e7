package analytics

import com.misanor.eventlogger.slog.SlogEvent
import com.obmebex.android.jobsearch.eventlog.EventLogSender
import com.obmebex.android.jobsearch.eventlog.EventLogger
import java.util.concurrent.Future

/**
 * Where the app's slog events are logged (the first argument of `EventLogger.log`): adds the session id
 * and the event's [source] and hands the event to the sender. Obtained through Koin.
 */
open class EventContext(
    private val sender: EventLogSender,
    private val eventLogger: EventLogger,
    val source: String = "app",
) {
    /**
     * Every event carries this context's source and the session id as it is at the moment of
     * logging. The returned future is the sender's own.
     */
    open fun log(event: SlogEvent): Future<Int> =
        sender.send(event, mapOf("source" to source, "sessionId" to eventLogger.sessionId))
}
