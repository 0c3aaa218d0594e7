package com.obmebex.android.jobsearch

import analytics.ErrorLogger
import analytics.EventContext
import com.obmebex.android.jobsearch.eventlog.EventLogSender
import com.obmebex.android.jobsearch.eventlog.EventLogger
import com.obmebex.android.jsmappservices.fcm.IndeedFCMManager
import org.koin.dsl.module
import shared.tracking.client.analytics.Analytics

/** Koin bindings of the event logging and analytics the app's screens share, and of push registration. */
val coreModule = module {
    single { EventLogSender() }
    single { EventLogger() }
    // Gets the default source "app". ErrorLogger is a separate single with source "error", and
    // both share one sender and logger.
    single { EventContext(get(), get()) }
    single { ErrorLogger(get(), get()) }
    single { Analytics(get()) }
    single { IndeedFCMManager() }
}
