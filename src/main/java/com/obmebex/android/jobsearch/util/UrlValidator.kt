package com.obmebex.android.jobsearch.util

import android.content.Context
import android.net.Uri
import com.obmebex.android.jobsearch.Configuration
import com.obmebex.android.jobsearch.HomepagePrefs
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

object UrlValidator : KoinComponent {
    /** True for an http(s) URL on the site: the home-page domain or one of the country domains. */
    @JvmStatic
    fun isIndeedUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        // Any other scheme, or none, is rejected.
        if (uri.scheme != "http" && uri.scheme != "https") return false
        // The authority includes any port or user info, so the home-page match is exact. The
        // country match uses the host alone.
        val authority = uri.encodedAuthority ?: return false
        return authority == HomepagePrefs(get<Context>()).getHomepageDomain() ||
            uri.host in Configuration.COUNTRY_MAP.values
    }
}
