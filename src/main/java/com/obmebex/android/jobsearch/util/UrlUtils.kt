package com.obmebex.android.jobsearch.util

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.obmebex.android.jobsearch.AppUtils
import java.net.URL

/** Helpers for the app's URLs and the state they report to the site. */
object UrlUtils {
    /** The query of [url] as decoded name -> value pairs. */
    @JvmStatic
    fun getQueryParams(url: URL): HashMap<String, String> = AppUtils.getDecodedParamsAsHashMap(url)

    /** [url] without its cache-busting "random" query parameter; the other parameters stay in order. */
    @JvmStatic
    fun removeRandomParam(url: String?): String {
        // Null gives "".
        if (url == null) return ""
        val queryStart = url.indexOf('?')
        if (queryStart < 0) return url
        // The fragment is searched for only after the "?", and stays attached unchanged.
        val fragmentStart = url.indexOf('#', queryStart).let { if (it < 0) url.length else it }
        // Empty pieces from "&&" are dropped too. A bare "random" without "=" matches as well,
        // since substringBefore returns the whole piece.
        val kept = url.substring(queryStart + 1, fragmentStart).split('&')
            .filter { it.isNotEmpty() && it.substringBefore('=') != RANDOM_PARAM }
        // "a?x=1&random=5#f" gives "a?x=1#f", and "a?random=1" gives "a" with no "?" left.
        return url.substring(0, queryStart) + (if (kept.isEmpty()) "" else "?" + kept.joinToString("&")) + url.substring(fragmentStart)
    }

    /** Whether the user lets the app show notifications, so push messages can reach them. */
    @JvmStatic
    fun isPushEnabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

    private const val RANDOM_PARAM = "random"
}
