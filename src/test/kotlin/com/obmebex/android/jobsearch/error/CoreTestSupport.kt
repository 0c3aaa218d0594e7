/*
 * Shared setup for tests that need a server and a network state: one function starts a
 * StandInServer and aims the app's home page and API hosts at it, the other sets the network
 * Robolectric reports as active.
 */
package com.obmebex.android.jobsearch.error

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.obmebex.android.jobsearch.HomepagePrefs
import com.obmebex.android.jobsearch.ServerConfig
import com.obmebex.standin.StandInServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Starts the stand-in server and points the app's host settings (home page and API server) at it. */
fun startStandIn(context: Context): StandInServer = StandInServer.start().also {
    // Both overrides use the same base URL, so home page and API requests reach this one server.
    HomepagePrefs(context).setMobileHomeOverride(it.baseUrl)
    ServerConfig(context).setApiServerOverride(it.baseUrl)
}

/**
 * NetworkInfo and its states are deprecated APIs, hence the suppression.
 */
@Suppress("DEPRECATION")
fun setConnected(context: Context, connected: Boolean) {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Replaces only the active network info: a Wi-Fi network whose detailed and plain states both
    // follow connected.
    shadowOf(cm).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(
            if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true,
            if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        )
    )
}
