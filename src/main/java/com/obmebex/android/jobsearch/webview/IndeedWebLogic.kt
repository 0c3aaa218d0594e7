package com.obmebex.android.jobsearch.webview

import android.content.Intent
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.obmebex.android.jobsearch.BaseActivity
import com.obmebex.android.jobsearch.MainActivity
import com.obmebex.android.jobsearch.webview.javascript.JavaScriptInterface

/**
 * The web shell's page state: whether the page is ready (loaded), what to do when the page starts or
 * finishes loading, when the user goes back and when the activity resumes or stops.
 */
class IndeedWebLogic(private val activity: BaseActivity, jsInterface: JavaScriptInterface) {
    private var ready = false
    private var hybridUiController: HybridUiController? = null

    fun attachHybridUiController(controller: HybridUiController) {
        hybridUiController = controller
    }

    /** The current page has finished loading (its scripts can be called). */
    fun isReady(): Boolean = ready

    /** Loads the home page if nothing is shown yet, else reloads the current page. */
    fun refresh(webView: WebView) {
        if (webView.url == null) (activity as MainActivity).loadHomepage(null) else webView.reload()
    }

    fun onResume(webView: WebView) = webView.resumeTimers()

    fun onStop(webView: WebView) = webView.pauseTimers()

    fun onGoBack(webView: WebView) {
        ready = false
    }

    /** A page other than the home page hides the sign-in promo. */
    fun onPageStarted(url: String, isHomePage: Boolean) {
        ready = false
        hybridUiController?.onPageStarted()
        if (!isHomePage) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(HIDE_REG_PROMO))
        }
    }

    fun onPageFinished(url: String) {
        ready = true
        hybridUiController?.onPageFinished()
        activity.swipeRefreshController.onRefreshFinished()
    }

    companion object {
        const val HIDE_REG_PROMO = "hide-reg-promo-when-non-homepage-load"
    }
}
