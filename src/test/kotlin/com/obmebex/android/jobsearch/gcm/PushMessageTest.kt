/*
 * Sends GCM receive broadcasts and checks the notifications and logging that follow. Each push is
 * broadcast to the app, then runStartedService hands the intent the receiver started to
 * IndeedGCMIntentService, and the server records received and dismissed pings along with slog
 * analytics. The notification's content intent opens MainActivity with the push URL, and its
 * delete intent goes to NotificationDismissedReceiver, which logs the dismissal with the push's
 * campaign. The second test calls the services directly and sets IndeedGCMIntentService, which
 * posts nothing without a numeric id, against the older GCMIntentService.
 */
package com.obmebex.android.jobsearch.gcm

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.obmebex.android.jobsearch.BackgroundInitializer
import com.obmebex.android.jobsearch.GCMIntentService
import com.obmebex.android.jobsearch.MainActivity
import com.obmebex.android.jobsearch.NotificationDismissedReceiver
import com.obmebex.android.jobsearch.await
import com.obmebex.android.jobsearch.error.startStandIn
import com.obmebex.standin.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A GCM push becomes a notification; dismissing it is logged. */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = startStandIn(context)
    /**
     * Read once per test; the received and dismissed pings must carry this id as devid.
     */
    private val deviceId = BackgroundInitializer.deviceId(context)
    /**
     * A getter, so each use looks up the shadow of the current NotificationManager.
     */
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @After
    fun stop() = server.stop()

    /**
     * Builds a receive intent aimed at the app's package and category, as a GCM broadcast arrives;
     * each pair becomes a string extra.
     */
    private fun push(vararg extras: Pair<String, String>) = Intent("com.google.android.c2dm.intent.RECEIVE")
        .setPackage(context.packageName).addCategory(context.packageName)
        .apply { extras.forEach { (k, v) -> putExtra(k, v) } }

    /**
     * Parses the request's query string into a map of form fields.
     */
    private fun query(request: StandInServer.Received) = com.obmebex.standin.formOf(request.query)

    @Test
    fun aPushShowsANotificationThatOpensItsUrl_andItsDismissalIsLogged() {
        context.sendBroadcast(push("title" to "New jobs", "text" to "3 new jobs", "url" to "https://www.jobsearch.example/m/jobs", "notification_id" to "7", "campaign" to "c1"))
        runStartedService()
        // The received ping carries the device id and the push's campaign.
        val received = query(server.await("/m/app/log/message/received").single())
        assertEquals(deviceId, received["devid"])
        assertEquals("c1", received["campaign"])
        // a second notification has its own tap and dismissal targets
        context.sendBroadcast(push("url" to "https://www.jobsearch.example/m/viewjob?jk=8", "notification_id" to "8"))
        runStartedService()

        // The notification id comes from the notification_id extra, so the first push is 7 and the
        // second is 8.
        val notification = notifications.getNotification(7)
        assertEquals("New jobs", shadowOf(notification).contentTitle)
        assertEquals("3 new jobs", shadowOf(notification).contentText)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // The GCM action marks the open as coming from a push.
        assertEquals("com.obmebex.android.jobsearch.GCM", open.action)
        assertEquals("https://www.jobsearch.example/m/jobs", open.getStringExtra("url"))

        val delete = shadowOf(notification.deleteIntent).savedIntent
        assertEquals(NotificationDismissedReceiver::class.java.name, delete.component!!.className)
        // Broadcasting the saved delete intent stands for the user swiping notification 7 away.
        context.sendBroadcast(delete)
        val dismissed = query(server.await("/m/app/log/message/dismissed").single())
        assertEquals(deviceId, dismissed["devid"])
        // Dismissing notification 7 logs campaign c1 from the first push, not anything from the
        // later push that had no campaign.
        assertEquals("c1", dismissed["campaign"])
        // Exactly one slog event is the dismissal analytics event, and it repeats the campaign.
        val analytics = server.await("/m/rpc/log/slog").map { JSONObject(it.body) }.single { it.optString("event") == "droid_notif_dismiss" }
        assertEquals("c1", analytics.getString("campaign"))
    }

    @Test
    fun aPushWithoutANumericIdShowsNothing_theOlderServiceShowsItsOwn() {
        val service = Robolectric.buildService(IndeedGCMIntentService::class.java).create().get()
        // A notification_id of "x" or none at all makes this service post nothing.
        service.onHandleIntent(push("title" to "t", "notification_id" to "x"))
        service.onHandleIntent(push("title" to "t"))
        assertTrue(notifications.allNotifications.isEmpty())

        val older = Robolectric.buildService(GCMIntentService::class.java).create().get()
        // The older service posts notification 3; the later push with id 4 leaves its title and
        // URL as they were.
        older.onHandleIntent(push("title" to "Old", "text" to "x", "url" to "https://www.jobsearch.example/m/", "notification_id" to "3"))
        older.onHandleIntent(push("title" to "New", "url" to "https://www.jobsearch.example/m/jobs", "notification_id" to "4"))
        val notification = notifications.getNotification(3)
        assertEquals("Old", shadowOf(notification).contentTitle)
        assertEquals("https://www.jobsearch.example/m/", shadowOf(notification.contentIntent).savedIntent.getStringExtra("url"))
    }
}
