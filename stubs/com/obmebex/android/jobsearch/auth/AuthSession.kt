// Stand-in for the account sign-in service's silent sign-in (an identity SDK that can't be had
// here): the account signed in to the site's web session (its cookies) gets an ID token (a JWT,
// unsigned) for this app; without one the silent sign-in fails.
package com.obmebex.android.jobsearch.auth

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obmebex.android.jobsearch.backend.util.TokenUtils
import com.obmebex.standin.unsignedJwt
import org.json.JSONObject

class AuthSession(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())

    fun requestIdToken(activityProvider: () -> Activity, onIdToken: (String) -> Unit, onFailure: () -> Unit) {
        val accountId = TokenUtils.sessionToken(false).accountId()
        main.post {
            if (accountId.isNullOrBlank()) onFailure() else onIdToken(idToken(accountId, activityProvider().packageName))
        }
    }

    companion object {
        /** An ID token of [accountId] for the app [audience]. */
        fun idToken(accountId: String, audience: String): String {
            val now = System.currentTimeMillis() / 1000
            val payload = JSONObject().put("iss", "stand-in-sign-in").put("sub", accountId).put("aud", audience)
                .put("iat", now).put("exp", now + 3600)
            return unsignedJwt(payload)
        }
    }
}
