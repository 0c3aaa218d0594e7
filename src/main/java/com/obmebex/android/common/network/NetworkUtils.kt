/*
 * Answers whether the device has a connected network, through the deprecated activeNetworkInfo;
 * isConnected is the same check under another name.
 */
package com.obmebex.android.common.network

import android.content.Context
import android.net.ConnectivityManager

/** Tells whether the device has a connected network. */
class NetworkUtils {
    companion object {
        @Suppress("DEPRECATION")
        @JvmStatic
        fun isNetworkAvailable(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network gives null, which counts as not connected.
            return connectivityManager.activeNetworkInfo?.isConnected == true
        }

        @JvmStatic
        fun isConnected(context: Context): Boolean = isNetworkAvailable(context)
    }
}
