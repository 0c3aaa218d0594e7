package com.obmebex.android.jobsearch.web

import android.content.Intent
import android.os.Looper
import com.obmebex.android.jobsearch.HomepagePrefs
import com.obmebex.android.jobsearch.MainActivity
import com.obmebex.standin.StandInServer
import com.wlappdebug.config.RemoteConfig
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

private var shell: ActivityController<MainActivity>? = null

/**
 * Points the app's home-page setting at [server] and starts the web shell from [intent], as the app
 * does. A shell started before is destroyed first, as the app's single web shell would be.
 */
internal fun startShell(server: StandInServer, config: Map<String, String> = emptyMap(), intent: (Intent) -> Unit = {}): MainActivity {
    closeShell()
    val context = RuntimeEnvironment.getApplication()
    HomepagePrefs(context).setMobileHomeOverride(server.baseUrl)
    RemoteConfig(context).update(config)
    val start = Intent(context, MainActivity::class.java).also(intent)
    shell = Robolectric.buildActivity(MainActivity::class.java, start).setup()
    return shell!!.get().also { idle() }
}

internal fun closeShell() {
    shell?.pause()?.stop()?.destroy()
    shell = null
}

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

internal fun MainActivity.web(): ShadowWebView = shadowOf(indeedWebView)

/** The first request under [path] that [match] accepts, waiting up to 5 s for the app's background senders. */
internal fun StandInServer.await(path: String, match: (StandInServer.Received) -> Boolean = { true }): StandInServer.Received {
    val end = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < end) {
        requests(path).firstOrNull(match)?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("no request to $path; got ${received.map { it.path + "?" + it.query }}")
}
