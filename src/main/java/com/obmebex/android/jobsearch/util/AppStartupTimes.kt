package com.obmebex.android.jobsearch.util

import android.os.SystemClock
import com.obmebex.android.jobsearch.IndeedLogger

/** Marks of the app's start-up, in milliseconds since boot. */
object AppStartupTimes {
    private val marks = LinkedHashMap<String, Long>()

    @JvmStatic
    @Synchronized
    fun mark(name: String) {
        val now = SystemClock.elapsedRealtime()
        marks[name] = now
        IndeedLogger.debug("Indeed/AppStartupTimes", "$name at $now ms")
    }

    @JvmStatic
    @Synchronized
    fun marks(): Map<String, Long> = LinkedHashMap(marks)
}
