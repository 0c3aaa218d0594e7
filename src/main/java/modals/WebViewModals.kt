package modals

import com.obmebex.android.jobsearch.webview.component.ActivityWebviewComponent
import com.obmebex.android.jobsearch.webview.component.DefaultWebviewComponent
import com.obmebex.android.jobsearch.webview.component.WebviewTypeComponent
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebViewModal

// The modals of the activity-hosted web views (WebViewFactory): the modal web view components under
// the names those screens give them, and the three that only they use.

typealias TypedWebViewModal = WebviewTypeComponent
/**
 * Aliases only: the same types under these names.
 */
typealias ActivityWebViewModal = ActivityWebviewComponent
typealias DefaultWebViewModal = DefaultWebviewComponent

/** The basic settings a page needs to run: JavaScript and DOM storage. */
class BasicWebViewModal : WebViewModal {
    override fun onAttach(webview: ModalWebview) {
        // Pages that need scripts or localStorage do not work without these two settings.
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
    }
}

/** Calls [onPageLoaded] each time a page has finished loading. */
class CallbackWebViewModal(private val onPageLoaded: () -> Unit) : WebViewModal {
    /**
     * Runs on every finished load, not just the first, so the callback must cope with repeats.
     */
    override fun onPageFinished(webview: ModalWebview, url: String) = onPageLoaded()
}

/** A plain page: no zoom controls. */
class SimpleWebViewModal : WebViewModal {
    override fun onAttach(webview: ModalWebview) {
        // With built-in zoom off, pinch zoom is off too; displayZoomControls only matters when
        // built-in zoom is on.
        webview.settings.builtInZoomControls = false
        webview.settings.displayZoomControls = false
    }
}
