package com.obmebex.android.jobsearch.util

import android.os.SystemClock
import com.obmebex.android.jobsearch.IndeedLogger

/** Logs marks of the app's start-up, in milliseconds since boot. */
object AppStartupTimes {
    @JvmStatic
    fun mark(name: String) {
        // elapsedRealtime includes deep sleep, so marks from one run compare directly.
        IndeedLogger.debug("Indeed/AppStartupTimes", "$name at ${SystemClock.elapsedRealtime()} ms")
    }
}
