package com.obmebex.android.jobsearch.webview.modal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import com.obmebex.android.jobsearch.IndeedLogger as Logger

/**
 * Chrome client of a modal web view: a page's file input starts the chooser through [launcher]; the host
 * hands the chooser's result back through [onActivityResult].
 */
class WebChromeClientHolder(private val launcher: ActivityResultLauncher<Intent>) : WebChromeClient() {
    /**
     * The web view keeps one chooser open at a time. Its callback is answered once, then cleared.
     */
    private var pending: ValueCallback<Array<Uri>>? = null

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        // a chooser still open is answered with nothing, as the web view allows one at a time
        pending?.onReceiveValue(null)
        pending = filePathCallback
        launcher.launch(fileChooserParams.createIntent())
        // true promises an answer through filePathCallback, even when the chooser is cancelled.
        return true
    }

    /** The chooser's result for the page at [url]: the picked files go to the page's file input. */
    fun onActivityResult(url: String, resultCode: Int, data: Intent?) {
        val callback = pending
        if (callback == null) {
            Logger.warn(TAG, "File chooser result for $url without a pending file input")
            return
        }
        // Cleared before answering, so a second result is only logged.
        pending = null
        // Cancel, or any other result code, answers null, which the page reads as no file chosen.
        val picked = if (resultCode == Activity.RESULT_OK) pickedUris(data) else null
        callback.onReceiveValue(picked)
    }

    private fun pickedUris(data: Intent?): Array<Uri>? {
        val clip = data?.clipData
        // A multi-pick arrives in clipData and a single pick may set only data. E.g. three clip
        // items give three URIs.
        if (clip != null && clip.itemCount > 0) return Array(clip.itemCount) { clip.getItemAt(it).uri }
        // No data at all gives null.
        return data?.data?.let { arrayOf(it) }
    }

    private companion object {
        const val TAG = "WebChromeClientHolder"
    }
}
