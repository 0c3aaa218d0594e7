package com.obmebex.android.jobsearch.notification

import android.app.Activity
import android.webkit.WebView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import eg.Event

/**
 * Requests for the web shell from notification tools (debug builds): a URL to load, a script to run
 * in the page, and the token events of the sign-in backend. Each request is an [Event], handled once.
 */
object NotificationViewModel {

    private val urlToLoad = MutableLiveData<Event<String>>()
    private val webViewAction = MutableLiveData<Event<String>>()
    private val forgotRefreshEvent = MutableLiveData<Event<Unit>>()
    private val refreshNotFoundEvent = MutableLiveData<Event<Unit>>()
    private val signOutEvent = MutableLiveData<Event<Unit>>()
    private var pendingScript: String? = null

    @JvmStatic fun urlToLoad(): LiveData<Event<String>> = urlToLoad
    @JvmStatic fun webViewAction(): LiveData<Event<String>> = webViewAction
    @JvmStatic fun forgotRefreshEvent(): LiveData<Event<Unit>> = forgotRefreshEvent
    @JvmStatic fun refreshNotFoundEvent(): LiveData<Event<Unit>> = refreshNotFoundEvent
    @JvmStatic fun signOutEvent(): LiveData<Event<Unit>> = signOutEvent

    /** Runs the requested script in [webView]'s page, once. */
    @JvmStatic
    @Synchronized
    fun runWebViewAction(activity: Activity, webView: WebView) {
        // With nothing pending, this returns without touching the web view.
        val script = pendingScript ?: return
        // The script is cleared inside the synchronized method before it runs, so two callers
        // never run the same script.
        pendingScript = null
        // evaluateJavascript must run on the UI thread. The script's result is ignored.
        activity.runOnUiThread { webView.evaluateJavascript(script, null) }
    }
}
