package analytics

import com.obmebex.android.jobsearch.eventlog.EventLogSender
import com.obmebex.android.jobsearch.eventlog.EventLogger

/** The event context of the error screens: their events are logged with source "error". */
class ErrorLogger(sender: EventLogSender, eventLogger: EventLogger) : EventContext(sender, eventLogger, "error")
