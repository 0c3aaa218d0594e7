package com.obmebex.android.jobsearch.vip

import android.content.Context
import android.view.View
import com.obmebex.android.jobsearch.webview.component.ActivityWebviewComponent
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebViewModal
import org.koin.core.context.GlobalContext

/**
 * Builds the web view of an activity-hosted web screen with its [modals] and starts loading [url]. The
 * view is made in the activity of an ActivityWebViewModal in the list (else the application) and
 * tagged with [typeKey].
 */
object WebViewFactory {
    fun create(url: String, modals: List<WebViewModal>, typeKey: String): View {
        // The first ActivityWebviewComponent's activity wins. Without one, the view gets the
        // application Context from Koin.
        val context = modals.filterIsInstance<ActivityWebviewComponent>().firstOrNull()?.activity
            ?: GlobalContext.get().get<Context>()
        return ModalWebview(context).apply {
            tag = typeKey
            // Modals are installed before loadUrl, so they are in place when the page starts
            // loading.
            install(modals)
            loadUrl(url)
        }
    }
}
