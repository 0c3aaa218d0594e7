package com.obmebex.android.jobsearch.vip

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.webkit.WebView
import com.obmebex.android.jobsearch.ServerConfig
import com.obmebex.android.jobsearch.home.LaunchNav
import com.obmebex.android.jobsearch.idleFrame
import com.obmebex.standin.StandInServer
import com.obmebex.standin.vip
import com.obmebex.standin.twilio.StandInVideoCloud
import com.twilio.conversations.ConversationsService
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** Per test: the stand-in backend with participant p1 of rsvp-1 (see [vipSetUp]). */
abstract class VipServerTest {
    /**
     * Set per test in setUp and stopped in tearDown, so each test gets its own backend.
     */
    lateinit var server: StandInServer
    /**
     * The room of participant p1 in rsvp-1, the participant setUp adds.
     */
    val roomUrl get() = "${server.baseUrl}/vip/interviews/rsvp-1/rooms/p1"

    @Before
    fun setUp() {
        server = vipSetUp()
        server.vip.addParticipant("p1", "rsvp-1", "Ada")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Throws if the back stack is empty or the top entry has no arguments.
     */
    fun LaunchNav.args() = nav.currentBackStackEntry!!.arguments!!
}

/** The stand-in backend with the app pointed at it, fresh Twilio stand-ins, and a device with a speaker. */
fun vipSetUp(grantPermissions: Boolean = true): StandInServer {
    val app = RuntimeEnvironment.getApplication()
    StandInVideoCloud.reset()
    ConversationsService.reset()
    val server = StandInServer.start()
    ServerConfig(app).setApiServerOverride(server.baseUrl)
    if (grantPermissions) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true)
    shadowOf(app.getSystemService(AudioManager::class.java))
        .addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(), false)
    return server
}

/** Presses the button of the dialog on screen. */
fun clickDialogButton(which: Int) {
    (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
    idleFrame()
}

/** Records what the app posts through a web view (Robolectric's web view loads nothing). */
@Implements(WebView::class)
class PostRecordingWebView : ShadowWebView() {
    @Implementation
    fun postUrl(url: String, postData: ByteArray) {
        // The list sits in the companion, so it collects posts from every web view and outlasts a
        // single test.
        posted += url to String(postData)
    }

    companion object {
        val posted = mutableListOf<Pair<String, String>>()
    }
}
