package com.obmebex.android.jobsearch.webview

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import com.obmebex.android.jobsearch.postapply.PostApplyRequest
import com.obmebex.android.jobsearch.webview.modal.WebViewComponent
import com.obmebex.android.jsmappservices.bridge.ShowSearchOverlayData

/** The web view of a screen shown at [WebViewOrigin] `location`, built by [ModalWebviewFactory] on [Builder.build]. */
object WebViewProvider {
    fun create(
        url: String,
        components: MutableList<WebViewComponent>,
        launcher: ActivityResultLauncher<Intent>,
        activityProvider: () -> Activity,
        onPostApply: (PostApplyRequest) -> Unit,
        onUrlChanged: (String) -> Unit = {},
        onShowSearchOverlay: (ShowSearchOverlayData) -> Unit = {},
        location: WebViewOrigin,
    ): Builder = Builder(url, components, launcher, activityProvider, onPostApply, onUrlChanged, onShowSearchOverlay, location)

    class Builder internal constructor(
        private val url: String,
        private val components: MutableList<WebViewComponent>,
        private val launcher: ActivityResultLauncher<Intent>,
        private val activityProvider: () -> Activity,
        private val onPostApply: (PostApplyRequest) -> Unit,
        private val onUrlChanged: (String) -> Unit,
        private val onShowSearchOverlay: (ShowSearchOverlayData) -> Unit,
        private val location: WebViewOrigin,
    ) {
        fun build(): WebView = ModalWebviewFactory.create(
            url, components, launcher, activityProvider, onPostApply, onUrlChanged, onShowSearchOverlay, location.type,
        ).first
    }
}
