/*
 * Drives DebugTwilioActivity under Robolectric against a StandInServer, clicking its buttons by
 * label and reading the on-screen log to check each step. Setup resets the bindings ShadowVoice
 * has recorded and points the API server override at the server, so token fetches and call
 * placement reach it; teardown stops the server. The first test relies on its click order:
 * register fails before any token exists, a fetched access token is saved in AppPreferences, and
 * registering after an FCM token is fetched binds that access token in ShadowVoice. The second
 * test advances the main looper to release a delayed full-screen notification, then opens the
 * activity it targets.
 */
package com.obmebex.android.jobsearch.c2c

import android.app.Activity
import android.app.NotificationManager
import android.os.Looper
import com.obmebex.android.jobsearch.ServerConfig
import com.obmebex.android.jobsearch.fcm.NotificationChannelId
import com.obmebex.android.jobsearch.clickText
import com.obmebex.android.jobsearch.eventually
import com.obmebex.android.jobsearch.idle
import com.obmebex.android.jobsearch.visibleTexts
import com.obmebex.standin.StandInServer
import com.obmebex.standin.callsSearch
import com.obmebex.standin.twilio.ShadowVoice
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import preferences.AppPreferences

@RunWith(RobolectricTestRunner::class)
class DebugTwilioActivityTest {
    /**
     * Created in each setup and stopped after each test, so no recorded requests carry over
     * between tests.
     */
    private lateinit var server: StandInServer

    @Before
    fun pointTheVoiceTestServerAtTheStandIn() {
        // ShadowVoice keeps its bindings across tests; without the reset, the single() and
        // isEmpty() checks below could see registrations from an earlier test.
        ShadowVoice.reset()
        server = StandInServer.start()
        // Runs before the activity is built, so the activity's API requests go to this server.
        ServerConfig(RuntimeEnvironment.getApplication()).setApiServerOverride(server.baseUrl)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun registersThisDeviceForCallsAndPlacesACall() {
        // setup() takes the activity through create, start and resume, so its buttons are laid out
        // and clickable.
        val activity = Robolectric.buildActivity(DebugTwilioActivity::class.java).setup().get()

        clickText(activity, "register")
        // Registering before any access token is fetched is expected to fail, so the log shows an
        // error line first.
        awaitLog(activity, "onError exception")

        clickText(activity, "fetch access token")
        awaitLog(activity, "access token: [")
        // The server issued exactly one voice token, and the activity saved that same value in
        // AppPreferences.
        assertEquals(server.callsSearch.voiceTokens.values.single(), AppPreferences.twilioAccessToken)

        clickText(activity, "Fetch FCM")
        awaitLog(activity, "FCM token is [fcm-")
        clickText(activity, "register")
        awaitLog(activity, "onRegistered")
        // Registration bound exactly one entry, and its value is the stored access token.
        assertEquals(AppPreferences.twilioAccessToken, ShadowVoice.bindings.values.single())
        clickText(activity, "unregister")
        awaitLog(activity, "onUnregistered")
        assertTrue(ShadowVoice.bindings.isEmpty())

        clickText(activity, "place call")
        awaitLog(activity, "callId: [CA")
        // The first wait only shows that some call id was logged; the second requires the logged
        // id to match the single call the server recorded.
        awaitLog(activity, "callId: [${server.callsSearch.placedCalls.single()}]")
    }

    @Test
    fun fakeIncomingCallPostsAFullScreenNotificationAfterTheDelay() {
        val activity = Robolectric.buildActivity(DebugTwilioActivity::class.java).setup().get()
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))

        clickText(activity, "Place Incoming Call fullscreen")
        // Nothing is posted at click time; the notification waits on a delayed main-looper task.
        assertEquals(0, notifications.size())
        // Advances the main looper's clock by five seconds, running tasks posted with a delay up
        // to that long, which here includes the notification post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        // Looks the notification up by tag and id, using the channel's idValue as the tag and 0 as
        // the id.
        val notification = notifications.getNotification(NotificationChannelId.IncomingVoiceCall.idValue, 0)
        assertEquals(NotificationChannelId.IncomingVoiceCall.id, notification.channelId)
        // savedIntent is the Intent wrapped in the full-screen PendingIntent, that is, the screen
        // the notification would open.
        val screen = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(DebugIncomingCallActivity::class.java.name, screen.component!!.className)

        // Builds the incoming-call screen from that very intent, so any extras it carries reach
        // the activity.
        val incoming = Robolectric.buildActivity(DebugIncomingCallActivity::class.java, screen).setup().get()
        idle()
        assertTrue(visibleTexts(incoming.window.decorView).containsAll(listOf("Incoming call !!!!!!!!!!!!!!11", "Button 1", "Button 2")))
    }

    /** Waits (OkHttp and the stand-ins answer on other threads) until the shown log has [line]. */
    private fun awaitLog(activity: Activity, line: String) = eventually {
        // Any view text containing line passes, so a prefix is enough; the failure message
        // includes the whole in-memory log to show what was written instead.
        assertTrue("log has no \"$line\": ${logging.Log.logs.value}", visibleTexts(activity.window.decorView).any { it.contains(line) })
    }
}
