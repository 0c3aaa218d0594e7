package com.obmebex.android.jobsearch.webview.component

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebViewComponent

/**
 * Lets the page ask the app for a sign-in token: the JS interface [INTERFACE_NAME] with
 * `requestToken(forceRefresh)`; [onTokenRequested] gets forceRefresh on the main thread.
 */
class AuthTokenComponent(private val onTokenRequested: (Boolean) -> Unit) : WebViewComponent {
    private val main = Handler(Looper.getMainLooper())

    override fun onAttach(webview: ModalWebview) {
        // The page can reach the object as window.jsmAuthToken only from its next load on.
        webview.addJavascriptInterface(this, INTERFACE_NAME)
    }

    @JavascriptInterface
    fun requestToken(forceRefresh: Boolean) {
        // JavaScript interface calls arrive on a WebView background thread. Posting keeps
        // onTokenRequested on the main thread.
        main.post { onTokenRequested(forceRefresh) }
    }

    companion object {
        const val INTERFACE_NAME = "jsmAuthToken"
    }
}
