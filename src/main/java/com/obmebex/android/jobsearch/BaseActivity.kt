package com.obmebex.android.jobsearch

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.obmebex.android.jobsearch.auth.AccountManager
import com.obmebex.android.jobsearch.auth.AuthProvider
import com.obmebex.android.jobsearch.auth.PassportLineAuth
import com.obmebex.android.jobsearch.log.RpcLogMessage
import com.obmebex.android.jobsearch.util.UrlValidator
import com.obmebex.android.jobsearch.webview.HybridUiController
import com.obmebex.android.jobsearch.webview.IndeedWebChromeClient
import com.obmebex.android.jobsearch.webview.IndeedWebView
import com.obmebex.android.jobsearch.webview.SwipeRefreshController

/**
 * Base of the app's activities. The web shell (MainActivity) overrides the web members; an activity
 * without a web view overrides nothing. It also keeps the share details of the current page and
 * hands a notification's URL (action [ACTION_NOTIFICATION], extra [EXTRA_URL]) to the web view once.
 */
open class BaseActivity : AppCompatActivity() {

    open val indeedWebView: IndeedWebView get() = noWebView()
    open val indeedWebChromeClient: IndeedWebChromeClient get() = noWebView()
    open val indeedActionBar: IndeedActionBar get() = noWebView()
    open val swipeRefreshController: SwipeRefreshController get() = noWebView()
    open val hybridUiController: HybridUiController get() = noWebView()
    open val authProvider: AuthProvider get() = noWebView()
    open val passportLineAuth: PassportLineAuth get() = noWebView()
    open val accountManager: AccountManager get() = noWebView()

    private var shareUrl: String? = null
    private var shareMessage: String? = null

    /**
     * Returning Nothing lets each getter throw. An activity that uses a web member it never
     * overrode fails at first use, naming its class.
     */
    private fun noWebView(): Nothing = throw IllegalStateException("${javaClass.simpleName} has no web view")

    /** Reloads what the activity shows after a failed load. */
    open fun retryWebLoad() {}

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so consumePendingIntent sees the newest notification rather
        // than the one the activity started with.
        setIntent(intent)
    }

    /** The notification intent the activity was (re)started with, once; null if there is none or it was handled. */
    fun consumePendingIntent(): Intent? {
        val current = intent ?: return null
        // Only notification intents count, and only while they are not yet marked consumed.
        if (current.action != ACTION_NOTIFICATION || current.getBooleanExtra(EXTRA_CONSUMED, false)) return null
        // The mark goes on the activity's own intent, so any later call returns null. The caller
        // gets a copy.
        current.putExtra(EXTRA_CONSUMED, true)
        return Intent(current)
    }

    /** Logs the click of a notification and opens its URL (the site's URLs only) in the web view. */
    fun handlePendingIntent(intent: Intent) {
        val url = intent.getStringExtra(EXTRA_URL) ?: return
        RpcLogMessage.Builder(this, RpcLogMessage.Type.MESSAGE_CLICKED).parameter("url", url).send()
        // The click is logged for every URL. Only site URLs load, and any other is logged and
        // dropped.
        if (UrlValidator.isIndeedUrl(url)) indeedWebView.loadUrl(url)
        else IndeedLogger.warn("Indeed/BaseActivity", "Ignoring non-site URL from notification: $url")
    }

    /** Share details of the current page (from its metadata); a null URL means nothing to share. */
    open fun setShareDetails(url: String?, message: String?, tk: String?, fancyShare: Boolean) {
        shareUrl = url
        // a plain share sends the link alone; a "fancy" one adds the page's message
        shareMessage = if (fancyShare) message else null
    }

    /**
     * Clearing also drops the message, because fancyShare false nulls it.
     */
    open fun clearShareDetails() = setShareDetails(null, null, null, false)

    /**
     * An empty string, never null, means there is nothing to share.
     */
    fun getShareUrl(): String = shareUrl ?: ""

    fun getShareTitle(): String = getString(R.string.app_name)

    fun getShareText(): String = shareMessage ?: ""

    companion object {
        const val ACTION_NOTIFICATION = "com.obmebex.android.jobsearch.GCM"
        const val EXTRA_URL = "url"
        private const val EXTRA_CONSUMED = "com.obmebex.android.jobsearch.extra.consumed"
    }
}
