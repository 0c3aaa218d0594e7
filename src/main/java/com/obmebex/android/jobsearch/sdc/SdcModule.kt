package com.obmebex.android.jobsearch.sdc

import hd.JobSearchApi
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import settings.Settings

/** Koin bindings of the search form: its location sensor, the GraphQL job search and the debug settings. */
val sdcModule = module {
    single { Settings.DebugSettings(androidContext()) }
    // One shared instance for everyone who injects it; all three bindings are app-wide singletons.
    single { LocationSensor() }
    single { JobSearchApi(androidContext()) }
}
