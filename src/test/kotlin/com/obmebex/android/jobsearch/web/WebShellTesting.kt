package com.obmebex.android.jobsearch.web

import android.content.Intent
import com.obmebex.android.jobsearch.HomepagePrefs
import com.obmebex.android.jobsearch.MainActivity
import com.obmebex.android.jobsearch.idle
import com.obmebex.standin.StandInServer
import com.wlappdebug.config.RemoteConfig
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * Holds at most one controller, the shell tests drive now. It is null when no shell is open.
 */
internal var shell: ActivityController<MainActivity>? = null

/**
 * Points the app's home-page setting at [server] and starts the web shell from [intent], as the app
 * does. A shell started before is destroyed first, as the app's single web shell would be.
 */
internal fun startShell(server: StandInServer, config: Map<String, String> = emptyMap(), intent: (Intent) -> Unit = {}): MainActivity {
    closeShell()
    val context = RuntimeEnvironment.getApplication()
    // The override and remote config are written before the activity is built, so its first load
    // already sees them.
    HomepagePrefs(context).setMobileHomeOverride(server.baseUrl)
    // commit() writes before it returns, so the values are in place when the activity starts.
    context.getSharedPreferences(RemoteConfig.PREFS, 0).edit().apply { config.forEach { (k, v) -> putString(k, v) } }.commit()
    val start = Intent(context, MainActivity::class.java).also(intent)
    shell = Robolectric.buildActivity(MainActivity::class.java, start).setup()
    // idle() runs the work posted during startup before the test looks at the activity.
    return shell!!.get().also { idle() }
}

internal fun closeShell() {
    // This does nothing when no shell is open. It expects a resumed shell, because pause comes
    // first.
    shell?.pause()?.stop()?.destroy()
    shell = null
}

internal fun MainActivity.web(): ShadowWebView = shadowOf(indeedWebView)
