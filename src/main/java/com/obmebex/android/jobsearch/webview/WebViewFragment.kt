package com.obmebex.android.jobsearch.webview

import base.BaseFragment
import com.obmebex.android.jobsearch.IndeedLogger as Logger

/** Base of the screens that show a page in a modal web view built by [ModalWebviewFactory] / [WebViewProvider]. */
open class WebViewFragment : BaseFragment() {
    /**
     * Names whose init has already run. add returns false for a name already present, so each init
     * runs at most once per fragment instance.
     */
    private val initialized = mutableSetOf<String>()

    /** Runs [init] the first time it is asked for [name] on this screen. */
    fun ensureInitialized(name: String, init: () -> Unit) {
        if (initialized.add(name)) init()
    }

    /** Handles the web view event [name] with [handler]. */
    fun handleWebViewEvent(name: String, handler: () -> Unit) {
        // Logged before the handler runs, so the event shows even if the handler throws.
        Logger.debug(javaClass.simpleName, "Web view event: $name")
        handler()
    }
}
