package com.obmebex.android.jobsearch.error

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.obmebex.android.jobsearch.HomepagePrefs
import com.obmebex.android.jobsearch.ServerConfig
import com.obmebex.standin.StandInServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Starts the stand-in server and points the app's host settings (home page and API server) at it. */
fun startStandIn(context: Context): StandInServer = StandInServer.start().also {
    HomepagePrefs(context).setMobileHomeOverride(it.baseUrl)
    ServerConfig(context).setApiServerOverride(it.baseUrl)
}

/** Waits (up to 5 s) until the server has [count] requests under [prefix]; they are returned. */
fun StandInServer.await(prefix: String, count: Int = 1): List<StandInServer.Received> {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        requests(prefix).let { if (it.size >= count) return it }
        Thread.sleep(50)
    }
    fail("no request to $prefix: ${received.map { it.path }}")
    throw AssertionError()
}

@Suppress("DEPRECATION")
fun setConnected(context: Context, connected: Boolean) {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(cm).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(
            if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true,
            if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        )
    )
}

/** Clicks the Compose element (button) that shows [label]. */
fun clickText(activity: Activity, label: String) {
    fun find(n: SemanticsNode): SemanticsNode? {
        val texts = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        if (label in texts) return n
        return n.children.firstNotNullOfOrNull { find(it) }
    }
    fun roots(v: View): List<RootForTest> =
        (if (v is RootForTest) listOf(v) else emptyList()) + (if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList())
    val node = roots(activity.window.decorView).firstNotNullOfOrNull { find(it.semanticsOwner.unmergedRootSemanticsNode) }
        ?: error("no '$label' on screen")
    var clickable: SemanticsNode? = node
    while (clickable != null && clickable.config.getOrNull(SemanticsActions.OnClick) == null) clickable = clickable.parent
    clickable!!.config[SemanticsActions.OnClick].action!!.invoke()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs [check] until it passes (up to 5 s), idling the main looper between tries: for work that ends on a background thread. */
fun eventually(check: () -> Unit) {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        try { check(); return } catch (e: AssertionError) { Thread.sleep(50) } catch (e: RuntimeException) { Thread.sleep(50) }
    }
    check()
}
