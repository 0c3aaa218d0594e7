/*
 * Stores two values in the private "analyticsSettings" SharedPreferences file. It fetches the
 * Context from Koin on each access, so Koin must be started before any call. Writes use apply,
 * which returns before the disk write ends.
 */
package com.obmebex.android.jobsearch.util

import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** Analytics-related state kept between runs: when the app was last paused, whether the sign-in promo was shown. */
object AnalyticsSettings : KoinComponent {
    private const val PREFS = "analyticsSettings"
    private const val LAST_PAUSED_AT = "lastPausedAt"
    private const val REG_PROMO_SHOWN = "regPromoShown"

    private val prefs get() = get<Context>().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @JvmStatic
    fun recordLastPausedAt(time: Long) = prefs.edit().putLong(LAST_PAUSED_AT, time).apply()

    /**
     * Returns 0 until a pause has been recorded.
     */
    @JvmStatic
    fun lastPausedAt(): Long = prefs.getLong(LAST_PAUSED_AT, 0L)

    @JvmStatic
    fun updateRegPromoShown(shown: Boolean) = prefs.edit().putBoolean(REG_PROMO_SHOWN, shown).apply()

    @JvmStatic
    fun isRegPromoShown(): Boolean = prefs.getBoolean(REG_PROMO_SHOWN, false)
}
