package com.obmebex.android.jobsearch.resumepreview

import featureflags.Flags
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import previewui.ResumePreviewRepository

/** What the resume preview gets injected: its PDF reader and the feature flags. */
val resumePreviewModule = module {
    // One repository for the whole app, built on the application context.
    single { ResumePreviewRepository(androidContext()) }
    // The flag repository's dependency comes from this Koin graph.
    single { Flags.FlagRepository(get()) }
}
