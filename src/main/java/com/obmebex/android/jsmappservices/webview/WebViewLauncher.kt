package com.obmebex.android.jsmappservices.webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.obmebex.android.jobsearch.IndeedLogger as Logger

/** Opens a web address outside the app: in the browser, or in the app that handles the link. */
object WebViewLauncher {
    /**
     * Any failure beyond the log is ignored.
     */
    @JvmStatic
    fun launch(activity: Activity, uri: Uri) = open(activity, uri) {}

    /** Like [launch]; [onNotOpened] runs when no app on the device can open [uri]. */
    @JvmStatic
    fun open(activity: Activity, uri: Uri, onNotOpened: () -> Unit) {
        try {
            // CATEGORY_BROWSABLE limits the targets to activities that accept links from a
            // browser.
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (e: ActivityNotFoundException) {
            Logger.warn("WebViewLauncher", "No app opens $uri", e)
            onNotOpened()
        }
    }
}
