package com.obmebex.android.jobsearch.webview.component

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebViewComponent

/** Links the web view can't show (tel:, mailto:, market:, app links…) open in the app that handles them, from [activity]. */
class ActivityWebviewComponent(val activity: Activity) : WebViewComponent {
    override fun shouldOverrideUrlLoading(webview: ModalWebview, url: Uri): Boolean {
        // A URI without a scheme gives null. Null is not in the list, so that URI goes to
        // startActivity.
        val scheme = url.scheme?.lowercase()
        // The web view loads these schemes itself. Every other scheme is handed to an app.
        if (scheme == "http" || scheme == "https" || scheme == "about" || scheme == "data" || scheme == "javascript") return false
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, url))
        } catch (e: ActivityNotFoundException) {
            Logger.warn("ActivityWebviewComponent", "No app opens $url", e)
        }
        // true even when no app opened the link, so the web view never tries to load an unknown
        // scheme itself.
        return true
    }
}
