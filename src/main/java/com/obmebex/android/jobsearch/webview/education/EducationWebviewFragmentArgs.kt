/*
 * Converts the education page's source and url between a navigation Bundle and a typed object, in
 * both directions.
 */
package com.obmebex.android.jobsearch.webview.education

import android.os.Bundle
import androidx.navigation.NavArgs

/** The arguments of the education page destination (Safe Args class, written by hand). */
data class EducationWebviewFragmentArgs(val source: String, val url: String) : NavArgs {
    /**
     * The keys match the ones fromBundle reads, so a toBundle then fromBundle round trip gives
     * back an equal object.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putString("source", source)
        putString("url", url)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): EducationWebviewFragmentArgs {
            bundle.classLoader = EducationWebviewFragmentArgs::class.java.classLoader
            // A missing key fails at once with IllegalArgumentException because neither argument
            // has a default, while an empty string is accepted.
            val source = requireNotNull(bundle.getString("source")) { "Argument \"source\" is missing and does not have an android:defaultValue" }
            val url = requireNotNull(bundle.getString("url")) { "Argument \"url\" is missing and does not have an android:defaultValue" }
            return EducationWebviewFragmentArgs(source, url)
        }
    }
}
