package com.obmebex.android.jobsearch.url

import android.content.Context
import android.net.Uri
import com.obmebex.android.jobsearch.HomepagePrefs
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/** Builds the addresses of the site's pages on the current mobile home page. */
class UrlBuilder : KoinComponent {
    /**
     * Resolved from Koin on first use. The home page is read on every call, so a changed setting
     * applies at once; the job key is URI-encoded.
     */
    private val context: Context by inject()

    /** The job page of [jobKey], e.g. "https://host/m/viewjob?jk=abc123". */
    fun viewJobUrl(jobKey: String): String =
        HomepagePrefs(context).getMobileHomepageWithScheme() + "viewjob?jk=" + Uri.encode(jobKey)
}
