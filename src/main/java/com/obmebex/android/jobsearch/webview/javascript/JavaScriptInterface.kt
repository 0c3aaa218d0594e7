package com.obmebex.android.jobsearch.webview.javascript

import android.webkit.JavascriptInterface
import com.obmebex.android.jobsearch.AppUtils
import com.obmebex.android.jobsearch.MainActivity

/**
 * The page's "Android" object. Page scripts call it on a background thread; the calls that touch
 * the UI are passed to the main thread.
 */
class JavaScriptInterface(private val activity: MainActivity) {
    /** The app's version name, e.g. "1.0". */
    @JavascriptInterface
    fun getAppVersion(): String = AppUtils.getVersion(activity)

    /** Shows the blocking progress dialog (e.g. while the page submits a form). */
    @JavascriptInterface
    fun showProgress() = activity.runOnUiThread { activity.showProgress() }

    /**
     * Page calls arrive on a background thread, so this one too is moved to the UI thread.
     */
    @JavascriptInterface
    fun hideProgress() = activity.runOnUiThread { activity.hideProgress() }

    /** Shares [url] with the page's [text] from the share sheet. */
    @JavascriptInterface
    fun share(url: String, text: String?) = activity.runOnUiThread {
        // The flag is false when text is null or empty.
        activity.setShareDetails(url, text, null, !text.isNullOrEmpty())
        activity.shareContent()
    }
}
