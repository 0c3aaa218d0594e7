package com.obmebex.android.jobsearch.webview.education

import android.net.Uri
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebViewComponent

/** Tells [onDomain] the host of each page the web view starts to load. */
class DomainComponent(private val onDomain: (String) -> Unit) : WebViewComponent {
    override fun onPageStarted(webview: ModalWebview, url: String) {
        // A URL without a host, such as about:blank or data:, gives null and is not reported.
        Uri.parse(url).host?.let(onDomain)
    }
}
