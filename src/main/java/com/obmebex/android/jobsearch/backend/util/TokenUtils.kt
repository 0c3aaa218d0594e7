package com.obmebex.android.jobsearch.backend.util

import android.webkit.CookieManager
import com.obmebex.android.jobsearch.util.IndeedUrls
import com.obmebex.android.jobsearch.webview.CookieHelper
import com.obmebex.android.jobsearch.webview.CookieNames

/** The signed-in session as the site's cookies hold it. */
object TokenUtils {

    /**
     * Holds the values exactly as read; token and account id may be null.
     */
    class SessionToken(private val accountId: String?, private val token: String?, private val expiry: Long) {
        fun accountId(): String? = accountId
        fun token(): String? = token
        fun expiry(): Long = expiry
    }

    /** Reads the session from the web view's cookies; [flush] writes pending cookies first. */
    @JvmStatic
    fun sessionToken(flush: Boolean): SessionToken {
        val cookies = CookieManager.getInstance()
        if (flush) cookies.flush()
        // Reads the cookies of IndeedUrls.baseUrl(), the same base that TokenSync posts to.
        val url = IndeedUrls.baseUrl()
        // An absent or non-numeric expiry cookie gives an expiry of 0.
        return SessionToken(
            CookieHelper.readCookie(cookies, url, CookieNames.AccountId),
            CookieHelper.readCookie(cookies, url, CookieNames.Session),
            CookieHelper.readCookie(cookies, url, CookieNames.SessionExpiry)?.toLongOrNull() ?: 0L
        )
    }
}
