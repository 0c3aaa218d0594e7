/*
 * Marks the page's user agent with the web view type once, when the component is attached.
 */
package com.obmebex.android.jobsearch.webview.component

import com.obmebex.android.jobsearch.webview.WebViewType
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebViewComponent

/** Tells the page which screen shows it: adds "JobSearchWebview/<type key>" to the user agent. */
class WebviewTypeComponent(private val type: WebViewType) : WebViewComponent {
    override fun onAttach(webview: ModalWebview) {
        val settings = webview.settings
        val mark = "$UA_MARK${type.key()}"
        val agent = settings.userAgentString.orEmpty()
        // The contains check stops a repeated attach from adding the mark twice, and trim removes
        // the leading space that is left when the old agent was null or empty.
        if (!agent.contains(mark)) settings.userAgentString = "$agent $mark".trim()
    }

    companion object {
        const val UA_MARK = "JobSearchWebview/"
    }
}
