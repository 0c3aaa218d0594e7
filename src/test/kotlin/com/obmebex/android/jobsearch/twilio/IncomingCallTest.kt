/*
 * Robolectric tests that walk an incoming call through IncomingCallNotificationService,
 * VoiceActivity and CallMessagingService. Each test starts the service with an intent carrying a
 * CallInvite and reads the foreground notification from the service's shadow. It then builds
 * VoiceActivity from the intent the service started, clicks its buttons, and hands the service the
 * intents the screen started, by building a new service or by calling onStartCommand on the
 * running one. The process lifecycle state set before each test decides whether the service opens
 * the screen. ShadowCallInvite's accepted and rejected lists hold what the code did with the
 * invite.
 */
package com.obmebex.android.jobsearch.twilio

import android.app.Notification
import android.content.Intent
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.sdc.SdcTempActivity
import com.obmebex.android.jobsearch.clickText
import com.obmebex.android.jobsearch.idle
import com.obmebex.android.jobsearch.visibleTexts
import com.obmebex.standin.twilio.ShadowCallInvite
import com.google.firebase.messaging.RemoteMessage
import com.twilio.voice.Call
import com.twilio.voice.CallInvite
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    /**
     * The shadow of this application queues every activity and service started through it;
     * nextStartedActivity and nextStartedService pop the oldest one, or return null when none is
     * left.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun appInForeground() {
        // ShadowCallInvite keeps its accepted and rejected lists between tests, so without this
        // reset an exact check such as listOf("CA1") would also see earlier tests' entries.
        ShadowCallInvite.reset()
        // another screen of the app is showing when the call comes in (Robolectric runs no
        // androidx.startup provider, so the process lifecycle is set as Android would have it)
        Robolectric.buildActivity(SdcTempActivity::class.java).setup()
        // STARTED stands for the app being in the foreground; the background test lowers it to
        // CREATED before starting the service.
        processState(Lifecycle.State.STARTED)
    }

    @Test
    fun incomingCallShowsTheFullScreenNotificationAndRings() {
        val service = startService("ACTION_INCOMING_CALL", invite())

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Incoming call from alice", notification.extras.getString(Notification.EXTRA_TITLE))
        // Both the order and the labels are checked: Decline first, then Answer.
        assertEquals(listOf("Decline", "Answer"), notification.actions.map { it.title.toString() })
        assertTrue(notification.fullScreenIntent != null)

        // In the foreground the service starts VoiceActivity itself, and the screen is built from
        // that same intent so it receives the invite extras the service put on it.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(VoiceActivity::class.java.name, started.component!!.className)
        val voice = Robolectric.buildActivity(VoiceActivity::class.java, started).setup().get()
        // Runs the main-looper tasks posted during setup, so the views read next are the ones the
        // screen bound.
        idle()
        assertTrue(visibleTexts(voice.window.decorView).containsAll(listOf("Incoming call", "alice", "Decline", "Answer")))

        // SoundPool loads sounds asynchronously and the shadow completes a load only when
        // notifyResourceLoaded is called, so the play check is made after the ringtone counts as
        // loaded.
        val soundPool = shadowOf(soundPoolOf(voice))
        soundPool.notifyResourceLoaded(R.raw.incoming, true)
        assertTrue(soundPool.wasResourcePlayed(R.raw.incoming))
    }

    @Test
    fun inTheBackgroundTheCallShowsOnlyAsItsNotification() {
        processState(Lifecycle.State.CREATED)
        val service = startService("ACTION_INCOMING_CALL", invite())
        // 7 is the INCOMING_CALL_NOTIFICATION_ID extra set in serviceIntent, so the service posts
        // its notification under the id it was given.
        assertEquals(7, shadowOf(service).lastForegroundNotificationId)
        assertEquals("notification-channel-high-importance", shadowOf(service).lastForegroundNotification.channelId)
        // Null means the service started no activity, so in the background only the notification
        // shows the call.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun answerAcceptsTheInviteAndShowsTheOngoingCall() {
        // The screen is built straight from voiceIntent, without the service ever starting.
        val voice = Robolectric.buildActivity(VoiceActivity::class.java, voiceIntent("ACTION_INCOMING_CALL")).setup().get()
        idle()
        clickText(voice, "Answer")
        // the screen hands the answer to the service, which opens the call screen
        val accept = shadowOf(app).nextStartedService
        assertEquals("ACTION_ACCEPT", accept.action)
        // A new service instance handles the accept intent; the activity it then starts carries
        // the same ACTION_ACCEPT.
        startService(accept)
        val ongoing = shadowOf(app).nextStartedActivity
        assertEquals("ACTION_ACCEPT", ongoing.action)

        val call = Robolectric.buildActivity(VoiceActivity::class.java, ongoing).setup()
        idle()
        // "CA1" is the call SID in the invite map, recorded once the invite has been accepted.
        assertEquals(listOf("CA1"), ShadowCallInvite.accepted)
        assertTrue(visibleTexts(call.get().window.decorView).containsAll(listOf("On call with", "alice", "Mute", "End call")))

        clickText(call.get(), "Mute")
        assertTrue(activeCall(call).isMuted)
        assertTrue(visibleTexts(call.get().window.decorView).contains("Unmute"))

        // Kept before the click so the state check applies to the Call that was active, whatever
        // the screen does with its field afterwards.
        val active = activeCall(call)
        clickText(call.get(), "End call")
        assertEquals(Call.State.DISCONNECTED, active.state)
        assertTrue(call.get().isFinishing)
    }

    @Test
    fun declineRejectsTheInviteAndRemovesTheNotification() {
        val service = startService("ACTION_INCOMING_CALL", invite())
        val voice = Robolectric.buildActivity(VoiceActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        idle()

        clickText(voice, "Decline")
        assertTrue(voice.isFinishing)
        val reject = shadowOf(app).nextStartedService
        assertEquals("ACTION_REJECT", reject.action)
        // The reject goes to the same service instance that holds the foreground notification;
        // startId 2 follows the first start's 1.
        service.onStartCommand(reject, 0, 2)
        assertEquals(listOf("CA1"), ShadowCallInvite.rejected)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun cancelledCallStopsRingingAndClosesTheScreen() {
        val service = startService("ACTION_INCOMING_CALL", invite())
        val voice = Robolectric.buildActivity(VoiceActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        idle()
        val soundPool = shadowOf(soundPoolOf(voice))
        soundPool.notifyResourceLoaded(R.raw.incoming, true)

        service.onStartCommand(serviceIntent("ACTION_CANCEL_CALL", invite()), 0, 2)
        idle()
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(voice.isFinishing)
        // A cancelled call stops the ringing but is never recorded as rejected.
        assertTrue(ShadowCallInvite.rejected.isEmpty())
    }

    @Test
    fun callPushRingsAndItsCancelPushStopsIt() {
        val messaging = Robolectric.buildService(CallMessagingService::class.java).create().get()
        // A twilio.voice.call push, which carries a bridge token and a message id in addition to
        // the base data, must make the messaging service start the notification service.
        messaging.onMessageReceived(push("twilio.voice.call", "twi_bridge_token" to "bridge", "twi_message_id" to "MS1"))
        val service = startService(shadowOf(app).nextStartedService)
        assertEquals("Incoming call from alice", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        val voice = Robolectric.buildActivity(VoiceActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        idle()
        assertTrue(visibleTexts(voice.window.decorView).containsAll(listOf("Incoming call", "alice", "Answer")))

        // The cancel push carries only the base data: sender, recipient and the same call SID
        // "CA1".
        messaging.onMessageReceived(push("twilio.voice.cancel"))
        val cancel = shadowOf(app).nextStartedService
        assertEquals("ACTION_CANCEL_CALL", cancel.action)
        service.onStartCommand(cancel, 0, 2)
        idle()
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(voice.isFinishing)
    }

    /**
     * Map plus vararg pairs: a pair whose key is already in the base map replaces that entry, so a
     * test can override any base field.
     */
    private fun push(type: String, vararg more: Pair<String, String>) = RemoteMessage.Builder("calls@fcm").setData(
        mapOf("twi_message_type" to type, "twi_from" to "client:alice", "twi_to" to "client:me", "twi_call_sid" to "CA1") + more).build()

    private fun invite(): CallInvite {
        // CallInvite is obtained through its non-public static create(Map), so invoke takes null
        // as the receiver; the map has the same keys as a call push.
        val create = CallInvite::class.java.getDeclaredMethod("create", Map::class.java).apply { isAccessible = true }
        return create.invoke(null, mapOf("twi_from" to "client:alice", "twi_to" to "client:me", "twi_call_sid" to "CA1",
            "twi_bridge_token" to "bridge", "twi_message_id" to "MS1")) as CallInvite
    }

    /**
     * The service reads the invite and the notification id 7 from these extras; both helpers build
     * intents with the same keys.
     */
    private fun serviceIntent(action: String, invite: CallInvite) = Intent(app, IncomingCallNotificationService::class.java)
        .setAction(action).putExtra("INCOMING_CALL_INVITE", invite).putExtra("INCOMING_CALL_NOTIFICATION_ID", 7)

    private fun voiceIntent(action: String) = Intent(app, VoiceActivity::class.java).setAction(action)
        .putExtra("INCOMING_CALL_INVITE", invite()).putExtra("INCOMING_CALL_NOTIFICATION_ID", 7)

    private fun startService(action: String, invite: CallInvite) = startService(serviceIntent(action, invite))

    private fun startService(intent: Intent): IncomingCallNotificationService =
        Robolectric.buildService(IncomingCallNotificationService::class.java, intent).create().startCommand(0, 1).get()

    private fun processState(state: Lifecycle.State) {
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = state
    }

    private fun soundPoolOf(voice: VoiceActivity): android.media.SoundPool {
        // Two reflective hops: VoiceActivity's singleCallSoundPool field, then that object's
        // soundPool field; renaming either field breaks these tests at runtime.
        val ring = field(voice, "singleCallSoundPool")!!
        return field(ring, "soundPool") as android.media.SoundPool
    }

    private fun activeCall(controller: ActivityController<VoiceActivity>): Call = field(controller.get(), "activeCall") as Call

    private fun field(target: Any, name: String): Any? =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)
}
