/*
 * Flushes the cookieManager of each SharedCookiesDao it receives, whether through onChanged or a
 * direct flushCookies call.
 */
package com.obmebex.android.jsmappservices.passport

import androidx.lifecycle.Observer
import com.obmebex.android.jsmappservices.data.SharedCookiesDao

/**
 * As a singleton object, this one instance is shared by every registration.
 */
internal object CookieFlushObserver : Observer<SharedCookiesDao> {
    fun flushCookies(
        value: SharedCookiesDao
    ) {
        value.cookieManager.flush()
    }

    override fun onChanged(
        value: SharedCookiesDao
    ) {
        flushCookies(
            value
        )
    }
}
