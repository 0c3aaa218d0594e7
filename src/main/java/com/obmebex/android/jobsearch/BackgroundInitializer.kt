package com.obmebex.android.jobsearch

import android.app.Activity
import android.content.Context
import com.obmebex.android.jobsearch.util.ReEngagementPushWorker
import java.util.UUID

/** Start-up work of the web shell that runs off the main thread: the device id, push registration, the re-engagement push and the app-update check. */
object BackgroundInitializer {
    private const val DEVICE_ID = "deviceId"

    fun initialize(activity: Activity) {
        val context = activity.applicationContext
        // Ensures the device id exists before any of the later steps run.
        deviceId(context)
        // push: registers the device (re-registering after an app update, so before the check below,
        // which records the version); the new id reaches the server through gcm.IndeedGCMIntentService
        com.obmebex.android.jobsearch.gcm.IndeedGCMManager.registerDeviceWithIndeed(context)
        com.obmebex.android.jobsearch.gcm.IndeedGCMManager.setupGCM(context)
        // the re-engagement push comes its delay after the latest start (each start replaces the pending one)
        ReEngagementPushWorker.enqueueReEngagementPush(context, ReEngagementPushWorker.getDelaySeconds())
        if (AppUtils.wasAppUpdatedSinceLastLaunch(context)) {
            IndeedLogger.info("Indeed/BackgroundInitializer", "App updated to ${AppUtils.getVersion(context)}")
        }
    }

    /** The device id ([AppUtils.getDeviceId]), created on first use. */
    @Synchronized
    fun deviceId(context: Context): String {
        AppUtils.getDeviceId(context)?.let { return it }
        val id = UUID.randomUUID().toString()
        // Synchronized, so concurrent first calls cannot each make and store a different id.
        // apply() updates the in-memory prefs at once and writes to disk later.
        context.getSharedPreferences(AppUtils.PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(DEVICE_ID, id).apply()
        return id
    }
}
