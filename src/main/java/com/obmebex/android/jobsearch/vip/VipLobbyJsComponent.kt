package com.obmebex.android.jobsearch.vip

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebViewComponent

/**
 * The lobby page's bridge (JS interface [INTERFACE_NAME]): `openInterviewRoom(url)` hands over the
 * interview room link, `openStagingRoom(participantId)` the participant for the staging room. The
 * callbacks run on the main thread.
 */
class VipLobbyJsComponent(
    private val onInterviewUrl: (String) -> Unit,
    private val onParticipantId: (String) -> Unit,
) : WebViewComponent {
    /**
     * JS interface methods run off the main thread, so callbacks are posted here.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onAttach(webview: ModalWebview) {
        // Pages see the interface only from their next load on.
        webview.addJavascriptInterface(this, INTERFACE_NAME)
    }

    /**
     * Without this annotation the page cannot call the method.
     */
    @JavascriptInterface
    fun openInterviewRoom(url: String) {
        // Blank values are ignored and never reach the callback.
        if (url.isNotBlank()) main.post { onInterviewUrl(url) }
    }

    @JavascriptInterface
    fun openStagingRoom(participantId: String) {
        if (participantId.isNotBlank()) main.post { onParticipantId(participantId) }
    }

    companion object {
        const val INTERFACE_NAME = "vipLobby"
    }
}
