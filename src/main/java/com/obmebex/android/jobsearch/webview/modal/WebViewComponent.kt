package com.obmebex.android.jobsearch.webview.modal

import android.net.Uri

/**
 * One part of a modal web view: sets the web view up when it is installed and hears its page events.
 * The web view runs its components in the order they were installed.
 */
interface WebViewComponent {
    /** Called once, when the component is installed into [webview] (settings, JS interfaces). */
    fun onAttach(webview: ModalWebview) {}

    /** true when this component took over the main-frame navigation to [url]; the web view then does not load it. */
    fun shouldOverrideUrlLoading(webview: ModalWebview, url: Uri): Boolean = false

    /**
     * Called as each page starts loading, after ModalWebview's onUrlChanged.
     */
    fun onPageStarted(webview: ModalWebview, url: String) {}

    /**
     * Called when a page has finished loading.
     */
    fun onPageFinished(webview: ModalWebview, url: String) {}

    /** A main-frame load of [url] failed ([errorCode]: a WebViewClient.ERROR_* code or an HTTP status). */
    fun onReceivedError(webview: ModalWebview, url: String, errorCode: Int, description: String) {}
}
