package com.obmebex.android.jobsearch.config

import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** When the session token is next due to be sent to the backend. */
object SessionTimer : KoinComponent {
    /** The token is synced at most once an hour. */
    const val SYNC_INTERVAL_MS = 60 * 60 * 1000L
    private const val PREFS = "sessionTimer"
    private const val LAST_SYNC = "lastSync"

    private val prefs get() = get<Context>().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * With no sync recorded, the last sync counts as 0, so the next sync is due 3,600,000 ms after
     * the epoch and is already past.
     */
    @JvmStatic
    fun nextSyncTime(): Long = prefs.getLong(LAST_SYNC, 0L) + SYNC_INTERVAL_MS

    /**
     * [time] is in epoch milliseconds, as System.currentTimeMillis() gives.
     */
    @JvmStatic
    fun recordSync(time: Long) = prefs.edit().putLong(LAST_SYNC, time).apply()
}
