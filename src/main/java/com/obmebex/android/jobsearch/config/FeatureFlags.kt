package com.obmebex.android.jobsearch.config

import android.net.Uri
import com.obmebex.android.jobsearch.util.AnalyticsSettings
import com.obmebex.android.jobsearch.util.IndeedUrls
import com.wlappdebug.config.RemoteConfig
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** The app's feature switches, read from [RemoteConfig]. */
object FeatureFlags : KoinComponent {
    const val REG_PROMO_KEY = "app.regPromo.enabled"
    const val REDESIGN_KEY = "app.redesign.enabled"
    const val STATUS_BAR_COLOR_KEY = "app.redesign.statusBarColor"
    const val FREE_TEXT_JOB_TITLE_KEY = "sdc.freeTextJobTitle.enabled"

    /**
     * Resolved from Koin on each access, so Koin must be started before any flag is read.
     */
    private val config: RemoteConfig get() = get()

    /** The sign-in promo is on and has not been answered yet. */
    @JvmStatic
    fun isRegPromoEnabled(): Boolean = config.booleanValue(false, REG_PROMO_KEY) && !AnalyticsSettings.isRegPromoShown()

    /** The promo goes over the site's home page only, once while it is [showing]. */
    @JvmStatic
    fun shouldShowRegPromo(url: String, showing: Boolean): Boolean {
        // Returns false when the promo is already showing, is switched off or answered, or the URL
        // is empty.
        if (showing || !isRegPromoEnabled() || url.isEmpty()) return false
        val home = Uri.parse(IndeedUrls.homepageUrl())
        val page = Uri.parse(url)
        return page.encodedAuthority == home.encodedAuthority && page.path == home.path
    }

    @JvmStatic
    fun isRedesignEnabled(): Boolean = config.booleanValue(false, REDESIGN_KEY)

    /** The status bar colour of the redesign as "RRGGBB" (no leading '#'). */
    @JvmStatic
    fun statusBarColorHex(): String = config.stringValue("2557A7", STATUS_BAR_COLOR_KEY)

    /** The search form's job-title overlay takes typed text that matches no suggestion. */
    @JvmStatic
    fun isFreeTextJobTitleEnabled(): Boolean = config.booleanValue(false, FREE_TEXT_JOB_TITLE_KEY)
}
