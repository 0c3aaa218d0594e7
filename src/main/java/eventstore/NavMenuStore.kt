package eventstore

import analytics.EventContext
import com.obmebex.android.jobsearch.eventlog.EventLogSender
import com.obmebex.android.jobsearch.eventlog.EventLogger

/** Where the native navigation menu's events are logged: the app's event context, with source "native-nav-menu". */
class NavMenuStore(sender: EventLogSender, eventLogger: EventLogger) : EventContext(sender, eventLogger, SOURCE) {
    companion object {
        /**
         * Passed to EventContext for every event logged through this store.
         */
        const val SOURCE = "native-nav-menu"
    }
}
