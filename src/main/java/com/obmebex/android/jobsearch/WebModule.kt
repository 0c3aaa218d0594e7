/*
 * Registers what the web shell takes from Koin: one remote config, one analytics tracker and one
 * user-agent store for the whole app, each built on the application context.
 */
package com.obmebex.android.jobsearch

import com.obmebex.android.jobsearch.analytics.AnalyticsTracker
import com.wlappdebug.config.RemoteConfig
import common.framework.base.analytics.AnalyticsImpression
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/** What the web shell (MainActivity) takes from Koin. */
val webModule = module {
    single { RemoteConfig(androidContext()) }
    single { AnalyticsTracker(androidContext()) }
    single { UserAgentStore(androidContext()) }
    // A factory, so every injection builds a new AnalyticsImpression, with its argument resolved
    // from these bindings.
    factory { AnalyticsImpression(get()) }
}
