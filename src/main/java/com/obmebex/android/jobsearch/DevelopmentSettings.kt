/*
 * Shows a long toast, only in debuggable apps, when the "Don't keep activities" developer option
 * is on.
 */
package com.obmebex.android.jobsearch

import android.app.Activity
import android.provider.Settings
import android.widget.Toast

/** Warns developers about device settings that change how the app behaves. */
object DevelopmentSettings {
    @JvmStatic
    fun check(activity: Activity) {
        if (!JobSearchApplication.isDebuggable()) return
        // A missing setting reads as 0, so no warning is shown.
        val alwaysFinish = Settings.Global.getInt(activity.contentResolver, Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0)
        if (alwaysFinish != 0) {
            Toast.makeText(activity, "\"Don't keep activities\" is on: activities are destroyed when left", Toast.LENGTH_LONG).show()
        }
    }
}
