package com.obmebex.android.jobsearch.webview.component

import android.app.Activity
import android.webkit.CookieManager
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebViewComponent

/**
 * A web view of the LaunchActivity screens shares the session with the app's other web views: the
 * cookies a page sets are written to storage when it has loaded.
 */
class LaunchActivityWebviewComponent(val activity: Activity) : WebViewComponent {
    override fun onAttach(webview: ModalWebview) {
        // Web views may block third-party cookies by default, so they are allowed for this web
        // view here.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true)
    }

    override fun onPageFinished(webview: ModalWebview, url: String) {
        // Writes the in-memory cookies to storage, so a session set by the page outlives the
        // process.
        CookieManager.getInstance().flush()
    }
}
