package common

import android.content.Context
import android.net.Uri
import com.obmebex.android.jobsearch.HomepagePrefs
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * The pages of the app's site (the home-page domain, [HomepagePrefs]) whose upload forms offer the
 * resume preview: a page is a source when one of its path segments names it.
 */
object SourceRegistry : KoinComponent {
    enum class Source(val pathSegment: String) { APPLY("indeedapply"), RESUME("resume") }

    /** The source [sourceUrl] belongs to; null for other pages and other hosts. */
    fun sourceOf(sourceUrl: String): Source? {
        val uri = Uri.parse(sourceUrl)
        // Exact match of the encoded authority, port included: "host:443" or another subdomain is
        // not a source.
        if (uri.encodedAuthority != HomepagePrefs(get<Context>()).getHomepageDomain()) return null
        // Whole segments only: "/resume/upload" matches, "/resumes" does not. When both segments
        // appear, APPLY wins by enum order.
        return Source.values().firstOrNull { it.pathSegment in uri.pathSegments }
    }

    fun isSupported(sourceUrl: String): Boolean = sourceOf(sourceUrl) != null
}
