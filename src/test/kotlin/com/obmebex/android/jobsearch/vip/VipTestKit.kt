package com.obmebex.android.jobsearch.vip

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.obmebex.android.jobsearch.ServerConfig
import com.obmebex.android.jobsearch.home.LaunchNav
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
    lateinit var server: StandInServer
    val roomUrl get() = "${server.baseUrl}/vip/interviews/rsvp-1/rooms/p1"

    @Before
    fun setUp() {
        server = vipSetUp()
        server.vip.addParticipant("p1", "rsvp-1", "Ada")
    }

    @After
    fun tearDown() = server.stop()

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

/** Runs the main looper, a frame (Compose recomposes on frames) included. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/** Lets the main looper and the app's background calls run until [done]. */
fun waitUntil(what: String, done: () -> Boolean) {
    repeat(300) {
        idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Types [value] into the Compose text field labelled [label]. */
fun typeText(view: View, label: String, value: String) {
    fun texts(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
    fun walk(n: SemanticsNode): SemanticsNode? =
        if (n.config.getOrNull(SemanticsActions.SetText) != null && label in texts(n)) n else n.children.firstNotNullOfOrNull { walk(it) }
    fun find(v: View): SemanticsNode? =
        (v as? RootForTest)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    val field = find(view) ?: throw AssertionError("no text field \"$label\"")
    field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    idle()
}

/** Presses the button of the dialog on screen. */
fun clickDialogButton(which: Int) {
    (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
    idle()
}

/** The web view under [view]. */
fun webViewIn(view: View): WebView? =
    view as? WebView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }

/** Records what the app posts through a web view (Robolectric's web view loads nothing). */
@Implements(WebView::class)
class PostRecordingWebView : ShadowWebView() {
    @Implementation
    fun postUrl(url: String, postData: ByteArray) {
        posted += url to String(postData)
    }

    companion object {
        val posted = mutableListOf<Pair<String, String>>()
    }
}
