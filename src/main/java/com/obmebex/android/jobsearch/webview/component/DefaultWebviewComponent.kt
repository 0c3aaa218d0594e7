package com.obmebex.android.jobsearch.webview.component

import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebViewComponent

/** The settings every page of the app's modal web views needs: JavaScript, DOM storage, the page's own viewport. */
class DefaultWebviewComponent : WebViewComponent {
    override fun onAttach(webview: ModalWebview) {
        webview.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // With loadWithOverviewMode, honours the page's viewport meta tag and otherwise fits
            // the page to the screen width.
            useWideViewPort = true
            loadWithOverviewMode = true
        }
    }
}
