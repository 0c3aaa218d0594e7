package com.obmebex.android.jobsearch

/** The app's fixed configuration: the site's domain for each country it serves. */
object Configuration {
    /** Country code -> the site's domain for that country. */
    @JvmField
    val COUNTRY_MAP: Map<String, String> = mapOf(
        "US" to "www.jobsearch.example",
        "GB" to "uk.jobsearch.example",
        "CA" to "ca.jobsearch.example",
        "DE" to "de.jobsearch.example",
        "FR" to "fr.jobsearch.example",
        "IN" to "in.jobsearch.example",
        "JP" to "jp.jobsearch.example"
    )

    /**
     * Used when no country is stored. COUNTRY_MAP must keep an entry for it, or getValue in
     * HomepagePrefs throws.
     */
    const val DEFAULT_COUNTRY = "US"
}
