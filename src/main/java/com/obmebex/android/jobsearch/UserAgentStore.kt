package com.obmebex.android.jobsearch

import android.content.Context

/** Keeps the web view's user agent, so that the app's own HTTP requests can send the same one. */
class UserAgentStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(AppUtils.PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * apply() writes to disk in the background; [userAgent] in this process sees the new value at
     * once.
     */
    fun storeUserAgent(userAgent: String) = prefs.edit().putString(KEY, userAgent).apply()

    /**
     * Null until a user agent has been stored.
     */
    fun userAgent(): String? = prefs.getString(KEY, null)

    private companion object {
        const val KEY = "webViewUserAgent"
    }
}
