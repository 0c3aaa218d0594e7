package com.obmebex.android.jobsearch.webview

import android.webkit.CookieManager

object CookieHelper {
    /** The value of cookie [name] that the web view would send to [url], or null. */
    @JvmStatic
    fun readCookie(cookieManager: CookieManager, url: String, name: CookieNames): String? =
        cookieManager.getCookie(url)
            ?.split(';')
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith(name.cookieName + "=") }
            ?.substringAfter('=')
}
