/*
 * Hosts a WebView whose own WebViewClient passes each page event to a list of installed
 * components. Components are added through install, which calls onAttach on each new one, and the
 * client then calls them in install order. Navigation overrides and errors are passed on only for
 * the main frame, and onUrlChanged sees each page start before the components do.
 */
package com.obmebex.android.jobsearch.webview.modal

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/** The web view of the app's modal web screens: its [WebViewComponent]s set it up and hear its page events. */
class ModalWebview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    private val installed = mutableListOf<WebViewComponent>()

    /** Called with each URL a page starts loading from. */
    var onUrlChanged: (String) -> Unit = {}

    val components: List<WebViewComponent> get() = installed

    init {
        webViewClient = Client()
    }

    /** Installs the components not installed yet, in order. */
    fun install(components: List<WebViewComponent>) {
        // Components that are already installed are skipped, so calling install again with a
        // longer list attaches only the new ones.
        components.filterNot { it in installed }.forEach {
            installed += it
            it.onAttach(this)
        }
    }

    private inner class Client : WebViewClient() {
        /**
         * any stops at the first component that returns true, so later components never see that
         * navigation, and subframe requests are never overridden here.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            request.isForMainFrame && installed.any { it.shouldOverrideUrlLoading(this@ModalWebview, request.url) }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            onUrlChanged(url)
            installed.forEach { it.onPageStarted(this@ModalWebview, url) }
        }

        override fun onPageFinished(view: WebView, url: String) {
            installed.forEach { it.onPageFinished(this@ModalWebview, url) }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) {
                installed.forEach { it.onReceivedError(this@ModalWebview, request.url.toString(), error.errorCode, error.description.toString()) }
            }
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            if (request.isForMainFrame) {
                // An HTTP error reuses onReceivedError with the status code as errorCode, and the
                // description is empty when the reason phrase is null.
                installed.forEach { it.onReceivedError(this@ModalWebview, request.url.toString(), response.statusCode, response.reasonPhrase.orEmpty()) }
            }
        }
    }
}
