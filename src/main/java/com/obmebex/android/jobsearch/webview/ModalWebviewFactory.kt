package com.obmebex.android.jobsearch.webview

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.obmebex.android.jobsearch.postapply.PostApplyRequest
import com.obmebex.android.jobsearch.webview.component.DefaultWebviewComponent
import com.obmebex.android.jobsearch.webview.component.WebviewTypeComponent
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebChromeClientHolder
import com.obmebex.android.jobsearch.webview.modal.WebViewComponent
import com.obmebex.android.jsmappservices.bridge.BridgeCommand
import com.obmebex.android.jsmappservices.bridge.BridgeCommandListener
import com.obmebex.android.jsmappservices.bridge.BridgeContinuation
import com.obmebex.android.jsmappservices.bridge.BridgeDispatcher
import com.obmebex.android.jsmappservices.bridge.PostApplyCommand
import com.obmebex.android.jsmappservices.bridge.ShowSearchOverlayCommand
import com.obmebex.android.jsmappservices.bridge.ShowSearchOverlayData

/**
 * Builds the modal web view of a screen and starts loading [url]: the app's default settings, the
 * [type] mark, then the screen's [components]; file inputs go through [launcher] (its result back to
 * the returned chrome client); [onUrlChanged] hears each page the web view goes to. The page's bridge
 * commands postApply and showSearchOverlay go to [onPostApply] and [onShowSearchOverlay].
 */
object ModalWebviewFactory {
    fun create(
        url: String,
        components: MutableList<WebViewComponent>,
        launcher: ActivityResultLauncher<Intent>,
        activityProvider: () -> Activity,
        onPostApply: (PostApplyRequest) -> Unit,
        onUrlChanged: (String) -> Unit,
        onShowSearchOverlay: (ShowSearchOverlayData) -> Unit,
        type: WebViewType,
    ): Pair<ModalWebview, WebChromeClientHolder> {
        val webview = ModalWebview(activityProvider())
        val chromeClient = WebChromeClientHolder(launcher)
        webview.webChromeClient = chromeClient
        webview.onUrlChanged = onUrlChanged
        val bridge = BridgeComponent(activityProvider, onPostApply, onShowSearchOverlay)
        webview.install(listOf(DefaultWebviewComponent(), WebviewTypeComponent(type), bridge) + components)
        webview.loadUrl(url)
        return webview to chromeClient
    }
}

/** The page's bridge ("jsmNativeInterfaceV2") in a modal web view: the commands a modal screen takes. */
private class BridgeComponent(
    private val activityProvider: () -> Activity,
    private val onPostApply: (PostApplyRequest) -> Unit,
    private val onShowSearchOverlay: (ShowSearchOverlayData) -> Unit,
) : WebViewComponent, BridgeCommandListener {
    override fun onAttach(webview: ModalWebview) {
        webview.addJavascriptInterface(BridgeDispatcher(activityProvider(), webview, {}, this), "jsmNativeInterfaceV2")
    }

    override fun onCommand(command: BridgeCommand, continuation: BridgeContinuation) {
        when (val c = command.command) {
            is PostApplyCommand -> onPostApply(c.data)
            is ShowSearchOverlayCommand -> onShowSearchOverlay(c.data)
            else -> return continuation.reject("Unsupported command: ${command.name}")
        }
        continuation.resolve(null)
    }
}
