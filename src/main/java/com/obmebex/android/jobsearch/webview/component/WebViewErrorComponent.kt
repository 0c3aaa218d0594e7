package com.obmebex.android.jobsearch.webview.component

import com.obmebex.android.jobsearch.IndeedLogger as Logger
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebViewComponent

/** Calls [onError] when the page itself fails to load (network error or an HTTP error status). */
class WebViewErrorComponent(private val onError: () -> Unit) : WebViewComponent {
    override fun onReceivedError(webview: ModalWebview, url: String, errorCode: Int, description: String) {
        // errorCode is a WebViewClient.ERROR_* code or an HTTP status. Both arrive here, for the
        // main frame only.
        Logger.warn("WebViewErrorComponent", "Loading $url failed: $errorCode $description")
        onError()
    }
}
