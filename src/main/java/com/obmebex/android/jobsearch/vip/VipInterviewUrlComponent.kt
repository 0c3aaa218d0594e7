package com.obmebex.android.jobsearch.vip

import android.net.Uri
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebViewComponent

/**
 * Watches where the phone-number page goes: a link to an interview room (a path with "/rooms/{id}")
 * is not loaded but handed to [onInterviewUrl]; any other page goes to [onOther] and loads.
 */
class VipInterviewUrlComponent(
    private val onInterviewUrl: (String) -> Unit,
    private val onOther: (String) -> Unit,
) : WebViewComponent {
    override fun shouldOverrideUrlLoading(webview: ModalWebview, url: Uri): Boolean {
        // "/rooms/abc" is a room, while "/rooms/", "/rooms//x" and a path without "/rooms/" are
        // not.
        val isRoom = url.path.orEmpty().substringAfter("/rooms/", "").substringBefore("/").isNotEmpty()
        if (isRoom) onInterviewUrl(url.toString()) else onOther(url.toString())
        // True stops the web view from loading the room link.
        return isRoom
    }
}
