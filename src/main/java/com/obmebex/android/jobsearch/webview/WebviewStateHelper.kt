package com.obmebex.android.jobsearch.webview

import android.os.Bundle
import android.webkit.WebView

/** Keeps a web view's history in a saved-instance-state bundle under a key. */
object WebviewStateHelper {
    /**
     * The history goes into its own bundle under key, so several web views can share one outState
     * with different keys.
     */
    fun saveState(webview: WebView, key: String, outState: Bundle) {
        val state = Bundle()
        webview.saveState(state)
        outState.putBundle(key, state)
    }

    fun restoreState(webview: WebView, key: String, savedState: Bundle) {
        // Nothing is restored when key is absent, e.g. on a first start.
        savedState.getBundle(key)?.let { webview.restoreState(it) }
    }
}
