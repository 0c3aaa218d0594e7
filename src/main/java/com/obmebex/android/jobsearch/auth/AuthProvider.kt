package com.obmebex.android.jobsearch.auth

import android.app.Activity

/** Sign-in for an activity: the site's own (passport) sign-in in the web view. */
class AuthProvider private constructor(val activity: Activity) {
    companion object {
        /**
         * The constructor is private; Java callers get instances through
         * AuthProvider.create(activity).
         */
        @JvmStatic
        fun create(activity: Activity): AuthProvider = AuthProvider(activity)
    }
}
