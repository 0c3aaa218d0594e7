package com.obmebex.android.jobsearch

import android.content.Context
import android.net.Uri

/**
 * Where the app's site lives: the country's domain (chosen by the site through `setHomeCCAndGo`) or,
 * when set, the debug environment setting for the mobile home page (a base URL with scheme, e.g. a
 * local server). The domain getters return a bare authority (host[:port]); the mobile home page is
 * the `/m/` path on it.
 */
class HomepagePrefs(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(AppUtils.PREFERENCES_NAME, Context.MODE_PRIVATE)

    private fun override(): Uri? = getMobileHomeOverride()?.let { Uri.parse(it) }

    fun getCountryCode(): String = prefs.getString(COUNTRY_CODE, null) ?: Configuration.DEFAULT_COUNTRY

    fun getHomepageDomain(): String = override()?.encodedAuthority
        ?: prefs.getString(COUNTRY_DOMAIN, null)
        ?: Configuration.COUNTRY_MAP.getValue(Configuration.DEFAULT_COUNTRY)

    /**
     * Without an override the scheme is always https.
     */
    fun getScheme(): String = override()?.scheme ?: "https"

    /** The site's origin, e.g. "https://host" (no trailing "/"). */
    fun getBaseUrl(): String = getScheme() + "://" + getHomepageDomain()

    /** The mobile home page without scheme: "host[:port]/m/". */
    fun getMobileHomepageDomain(): String = getHomepageDomain() + MOBILE_PATH

    /** The mobile home page, e.g. "https://host/m/" (ends with "/"). */
    fun getMobileHomepageWithScheme(): String = getBaseUrl() + MOBILE_PATH

    /**
     * A null code gives null. The code is uppercased before the lookup.
     */
    fun getDomainForCountry(countryCode: String?): String? =
        countryCode?.let { AppUtils.getCountryDomain(it.uppercase()) }

    fun saveCountryDomainPref(domain: String, countryCode: String) {
        // The code is stored uppercase, whatever case the site sent.
        prefs.edit().putString(COUNTRY_DOMAIN, domain).putString(COUNTRY_CODE, countryCode.uppercase()).apply()
    }

    /** The debug environment setting: a base URL (scheme://host[:port]) replacing the country domain; null or blank clears it. */
    fun getMobileHomeOverride(): String? = prefs.getString(MOBILE_HOME_OVERRIDE, null)

    fun setMobileHomeOverride(baseUrl: String?) {
        prefs.edit().putString(MOBILE_HOME_OVERRIDE, baseUrl?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }).apply()
    }

    companion object {
        private const val COUNTRY_DOMAIN = "homepageCountryDomain"
        private const val COUNTRY_CODE = "homepageCountryCode"
        private const val MOBILE_HOME_OVERRIDE = "mobileHomeOverride"
        private const val MOBILE_PATH = "/m/"
    }
}
