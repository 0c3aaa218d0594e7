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
    /**
     * Nothing is built here. The factory runs again on every build() call, not once per create.
     */
    fun create(
        url: String,
        components: MutableList<WebViewComponent>,
        launcher: ActivityResultLauncher<Intent>,
        activityProvider: () -> Activity,
        onPostApply: (PostApplyRequest) -> Unit,
        onUrlChanged: (String) -> Unit = {},
        onShowSearchOverlay: (ShowSearchOverlayData) -> Unit = {},
        location: WebViewOrigin,
    ): Builder = Builder {
        // Only the first value of the factory's pair is kept. The second is dropped.
        ModalWebviewFactory.create(url, components, launcher, activityProvider, onPostApply, onUrlChanged, onShowSearchOverlay, location.type).first
    }

    /**
     * Internal constructor: outside this module a Builder comes only from create.
     */
    class Builder internal constructor(private val make: () -> WebView) {
        fun build(): WebView = make()
    }
}
