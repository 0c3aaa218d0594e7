/*
 * Posts analytics events to the site's event log. The inner EventLogger builds each event's URL
 * from the home-page settings at call time and reads the web view's cookies for the mobile home
 * page. It then queues the POST on one background thread that every tracker shares, so events go
 * out one at a time in call order. Callers get a Future that holds the HTTP status, or -1 when the
 * request threw.
 */
package com.obmebex.android.jobsearch.analytics

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import com.obmebex.android.jobsearch.HomepagePrefs
import com.obmebex.android.jobsearch.IndeedLogger
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** The app's analytics: named events with parameters, posted to the site's event log. */
class AnalyticsTracker(private val context: Context) {
    private val eventLogger = EventLogger()

    fun eventLogger(): EventLogger = eventLogger

    inner class EventLogger {
        /** Posts the event to `<home-page domain>/m/app/log/event` with the site's cookies; returns the HTTP status (-1 on failure). */
        fun logEvent(name: String, params: Map<String, String>?): Future<Int> {
            // Read anew for each event, so a changed home-page setting applies to the next event.
            val prefs = HomepagePrefs(context)
            val uri = Uri.Builder().scheme(prefs.getScheme()).encodedAuthority(prefs.getHomepageDomain())
                .path(EVENT_PATH).appendQueryParameter("name", name)
                .apply { params?.forEach { (k, v) -> appendQueryParameter(k, v) } }
                .build().toString()
            // Read on the calling thread before the task is queued; when there are no cookies, the
            // request goes without a Cookie header.
            val cookies = CookieManager.getInstance().getCookie(prefs.getMobileHomepageWithScheme())
            return executor.submit<Int> {
                try {
                    val connection = URL(uri).openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    if (cookies != null) connection.setRequestProperty("Cookie", cookies)
                    // Reading responseCode sends the request and waits for the answer; that status
                    // becomes the Future's value.
                    connection.responseCode.also { connection.disconnect() }
                } catch (e: Exception) {
                    IndeedLogger.warn(TAG, "Event $name not logged", e)
                    -1
                }
            }
        }
    }

    companion object {
        const val EVENT_PATH = "m/app/log/event"
        private const val TAG = "Indeed/AnalyticsTracker"
        /**
         * Companion-level, so all trackers share this one thread and their events never run in
         * parallel.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
