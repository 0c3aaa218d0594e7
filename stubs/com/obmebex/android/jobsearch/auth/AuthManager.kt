// Stand-in for the account sign-in service's interactive sign-in (an identity SDK that can't be had
// here): the sign-in intent names the service's sign-in screen; its result carries the ID token in
// EXTRA_ID_TOKEN, or nothing when the person cancelled.
package com.obmebex.android.jobsearch.auth

import android.content.Context
import android.content.Intent

class AuthManager(private val context: Context) {
    /** The intent of the sign-in screen ([forceAccountPicker]: always let the person pick the account). */
    fun requestSignInIntent(forceAccountPicker: Boolean, onIntent: (Intent) -> Unit) {
        onIntent(Intent(ACTION_SIGN_IN).putExtra(EXTRA_FORCE_ACCOUNT_PICKER, forceAccountPicker).putExtra(EXTRA_AUDIENCE, context.packageName))
    }

    /** The ID token from the sign-in screen's result [data] goes to [onToken]; no token: [onFail]. */
    fun handleSignInResult(data: Intent?, onToken: (String) -> Unit, onFail: () -> Unit) {
        val token = data?.getStringExtra(EXTRA_ID_TOKEN)
        if (token.isNullOrBlank()) onFail() else onToken(token)
    }

    companion object {
        const val ACTION_SIGN_IN = "com.obmebex.standin.auth.SIGN_IN"
        const val EXTRA_FORCE_ACCOUNT_PICKER = "forceAccountPicker"
        const val EXTRA_AUDIENCE = "audience"
        const val EXTRA_ID_TOKEN = "idToken"
    }
}
