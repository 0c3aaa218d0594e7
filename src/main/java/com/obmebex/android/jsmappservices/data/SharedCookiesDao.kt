package com.obmebex.android.jsmappservices.data

import android.webkit.CookieManager

/** The cookie store the app's web views share (sign-in session and the site's cookies). */
class SharedCookiesDao(val cookieManager: CookieManager)
