package com.wlappdebug.config

import android.content.Context

/**
 * Values the app's behaviour is tuned with, keyed by name (e.g. "cmi.jp.jpua.swipeRefresh"). They are
 * kept in the app's preferences; a key that was never set reads as the caller's default.
 */
class RemoteConfig(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Values are stored as strings; a missing key or one that does not parse as an Int (e.g.
     * "12a") reads as the default.
     */
    fun intValue(default: Int, key: String): Int = prefs.getString(key, null)?.toIntOrNull() ?: default

    fun longValue(default: Long, key: String): Long = prefs.getString(key, null)?.toLongOrNull() ?: default

    /**
     * Only exactly "true" or "false" count; "TRUE" or "1" read as the default.
     */
    fun booleanValue(default: Boolean, key: String): Boolean = prefs.getString(key, null)?.toBooleanStrictOrNull() ?: default

    fun stringValue(default: String, key: String): String = prefs.getString(key, null) ?: default

    companion object {
        const val PREFS = "remoteConfig"
    }
}
