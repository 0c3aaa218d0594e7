package com.obmebex.android.jobsearch.auth

import android.app.Activity
import com.obmebex.android.jobsearch.backend.util.TokenUtils

/** The signed-in account of an activity's web session. */
class AccountManager(val activity: Activity) {
    fun accountId(): String? = TokenUtils.sessionToken(false).accountId()
}
