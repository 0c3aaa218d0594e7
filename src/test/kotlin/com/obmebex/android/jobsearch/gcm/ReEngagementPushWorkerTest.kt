/*
 * Checks the re-engagement push: each start of the background initializer enqueues work tagged
 * "re-engagement push", and when its delay is met the work posts a notification built from
 * RemoteConfig values and enqueues the next run. The test WorkManager is set up in init, before
 * any test code reaches WorkManager, so the scheduled work can be driven by hand.
 */
package com.obmebex.android.jobsearch.gcm

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.obmebex.android.jobsearch.JobSearchApplication
import com.obmebex.android.jobsearch.MainActivity
import com.obmebex.android.jobsearch.R
import com.wlappdebug.config.RemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The re-engagement push: scheduled at start through WorkManager, shown after its delay, then scheduled again. */
@RunWith(RobolectricTestRunner::class)
class ReEngagementPushWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    init {
        // The test WorkManager runs work on the calling thread, so once the delay is met the work
        // runs at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    /**
     * Only ENQUEUED work counts, so the run that has finished drops out of the list.
     */
    private fun pending() = WorkManager.getInstance(context).getWorkInfosByTag("re-engagement push").get().filter { it.state == WorkInfo.State.ENQUEUED }

    @Test
    fun eachStartSchedulesOnePushThatShowsTheDynamicTextsAfterItsDelayAndSchedulesTheNext() {
        // commit() writes synchronously before the worker reads the preferences; the title and URL
        // come from here, the body text from resources.
        context.getSharedPreferences(RemoteConfig.PREFS, 0).edit().putString("reEngagementPush.title", "Come back").putString("reEngagementPush.url", "https://www.jobsearch.example/m/").commit()
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Two starts still leave a single pending push, so a repeated start does not add a second.
        repeat(2) { JobSearchApplication.backgroundInitializer().initialize(activity) }
        val first = pending().single()
        // Marks the first push's initial delay as met, which runs it immediately.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(first.id)

        val notification = notifications.allNotifications.single()
        assertEquals("Come back", shadowOf(notification).contentTitle)
        assertEquals(context.getString(R.string.re_engagement_push_text), shadowOf(notification).contentText)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("https://www.jobsearch.example/m/", open.getStringExtra("url"))
        // After running, exactly one other push is enqueued in its place.
        assertEquals(1, pending().filter { it.id != first.id }.size)
    }
}
