package common.framework.base.analytics

import com.obmebex.android.jobsearch.analytics.AnalyticsTracker

/** An impression: an analytics event whose parameters the caller fills in. */
class AnalyticsImpression(private val tracker: AnalyticsTracker) {
    fun track(event: String, block: (MutableMap<String, String>) -> Unit) {
        // Keeps the block's insertion order; a repeated key keeps the last value.
        val params = LinkedHashMap<String, String>()
        block(params)
        tracker.eventLogger().logEvent(event, params)
    }
}
