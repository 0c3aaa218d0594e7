/*
 * Wraps each failed main-frame load that the modal web view reports, network error and HTTP error
 * status alike, into an AppError and hands it to the callback.
 */
package com.obmebex.android.jobsearch.webview.component

import com.obmebex.android.jobsearch.error.AppError
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebViewComponent

/** Hands a failed page load to [onError] as an [AppError]. */
class AppErrorComponent(private val onError: (AppError) -> Unit) : WebViewComponent {
    override fun onReceivedError(webview: ModalWebview, url: String, errorCode: Int, description: String) {
        onError(AppError(url, errorCode, description))
    }
}
