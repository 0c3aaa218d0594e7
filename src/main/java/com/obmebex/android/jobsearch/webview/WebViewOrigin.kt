package com.obmebex.android.jobsearch.webview

/** Where a web view built by [WebViewProvider] is shown, and so its [WebViewType]. */
enum class WebViewOrigin(val type: WebViewType) {
    /**
     * Each origin fixes the type handed to ModalWebviewFactory. Several origins may share one
     * type.
     */
    Vip(WebViewType.Vip),
}
