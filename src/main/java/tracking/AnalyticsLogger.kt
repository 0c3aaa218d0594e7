package tracking

import com.misanor.eventlogger.slog.SlogEvent
import com.obmebex.android.jobsearch.analytics.AnalyticsTracker

/** Sends a page's analytics event through the app's tracker. */
object AnalyticsLogger {
    fun log(tracker: AnalyticsTracker, event: SlogEvent) {
        // Sends only the built event's type and fields to the tracker's logger.
        tracker.eventLogger().logEvent(event.type, event.fields)
    }
}
