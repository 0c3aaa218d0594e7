package com.obmebex.android.jsmappservices.passport

import android.webkit.CookieManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obmebex.android.jsmappservices.data.SharedCookiesDao

/** State of the sign-in (passport) screen: the shared cookie store its page writes the session into. */
class PassportViewModel : ViewModel() {
    /**
     * Set once and never replaced. Every instance wraps the same process-wide CookieManager.
     */
    val sharedCookiesDao: LiveData<SharedCookiesDao> = MutableLiveData(SharedCookiesDao(CookieManager.getInstance()))
}
