package com.obmebex.android.jobsearch.debug

import android.content.Context
import com.obmebex.android.jobsearch.HomepagePrefs
import com.obmebex.android.jobsearch.ServerConfig

/**
 * The debug environment settings: base URLs (scheme://host[:port]) that point the app at another
 * server. API_SERVER is read by [ServerConfig], MOBILE_HOME by [HomepagePrefs].
 */
enum class EnvSetting(val title: String) {
    API_SERVER("API server"),
    MOBILE_HOME("Mobile home page");

    /** The base URL set for this setting, or null when the app uses its own. */
    fun read(context: Context): String? = when (this) {
        // Each call builds a fresh ServerConfig. The value lives in shared preferences, so every
        // instance sees the same one.
        API_SERVER -> ServerConfig(context).getApiServerOverride()
        MOBILE_HOME -> HomepagePrefs(context).getMobileHomeOverride()
    }

    /** Sets the base URL; null or blank goes back to the app's own. */
    fun write(context: Context, baseUrl: String?) {
        when (this) {
            API_SERVER -> ServerConfig(context).setApiServerOverride(baseUrl)
            MOBILE_HOME -> HomepagePrefs(context).setMobileHomeOverride(baseUrl)
        }
    }

    /** The address in use now. */
    fun current(context: Context): String = when (this) {
        // Never null: when no setting is stored, API_SERVER falls back to the site's base URL.
        API_SERVER -> ServerConfig(context).getBaseUrl()
        MOBILE_HOME -> HomepagePrefs(context).getMobileHomepageWithScheme()
    }
}
