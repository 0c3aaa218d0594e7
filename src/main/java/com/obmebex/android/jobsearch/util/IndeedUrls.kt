package com.obmebex.android.jobsearch.util

import android.content.Context
import com.obmebex.android.jobsearch.HomepagePrefs
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** The site's URLs, from the home-page setting ([HomepagePrefs]). */
object IndeedUrls : KoinComponent {
    /** The site's origin, e.g. "https://www.jobsearch.example" (no trailing "/"). */
    @JvmStatic
    fun baseUrl(): String = HomepagePrefs(get<Context>()).getBaseUrl()

    /** The mobile home page, e.g. "https://www.jobsearch.example/m/". */
    @JvmStatic
    fun homepageUrl(): String = HomepagePrefs(get<Context>()).getMobileHomepageWithScheme()
}
