package bf

import android.content.Context
import com.obmebex.android.jobsearch.HomepagePrefs
import org.koin.java.KoinJavaComponent

/** The job site the app is on: its country and host, from the home-page settings. */
class SiteConfig(val countryCode: String, val host: String) {
    companion object {
        val current: SiteConfig
            get() {
                // Rebuilt from the stored prefs on every read, so a country change shows on the
                // next access.
                val prefs = HomepagePrefs(KoinJavaComponent.get(Context::class.java))
                return SiteConfig(prefs.getCountryCode(), prefs.getHomepageDomain())
            }
    }
}
