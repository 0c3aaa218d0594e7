/*
 * Checks IndeedFCMManager.updateDeviceToken against a StandInServer: a new token is stored on the
 * device and posted to the device association path, while repeating the stored token is skipped
 * unless forced. The manager comes from Koin, and the server keeps the latest token per package
 * name.
 */
package com.obmebex.android.jobsearch.gcm

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.obmebex.android.jobsearch.error.startStandIn
import com.obmebex.android.jsmappservices.fcm.IndeedFCMManager
import com.obmebex.standin.pushTokens
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner

/** The FCM token path the debug screen drives: the token is associated with the device on the JSNA API. */
@RunWith(RobolectricTestRunner::class)
class IndeedFCMManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = startStandIn(context)
    private val manager = get<IndeedFCMManager>(IndeedFCMManager::class.java)

    @After
    fun stop() = server.stop()

    @Test
    fun updateDeviceTokenSendsTheTokenOnceUnlessForced() {
        // updateDeviceToken returns a future that resolves to true here; get() blocks until the
        // request has finished.
        assertTrue(manager.updateDeviceToken(context, "token-1", false)!!.get())
        assertEquals("token-1", manager.getDeviceToken(context))
        // The server keys the token by the app's package name.
        assertEquals("token-1", server.pushTokens[context.packageName])
        val payload = JSONObject(server.requests("/api/device-association/v1").single().body)
        assertEquals("FCM", payload.getString("credentialType"))
        assertEquals("ANDROID", payload.getString("devicePlatform"))

        // The same token without force returns null, and no request is made.
        assertNull(manager.updateDeviceToken(context, "token-1", false))
        assertTrue(manager.updateDeviceToken(context, "token-1", true)!!.get())
        assertTrue(manager.updateDeviceToken(context, "token-2", false)!!.get())
        // Three posts in all: the first token, the forced repeat and token 2; the skipped call
        // adds none.
        assertEquals(3, server.requests("/api/device-association/v1").size)
        assertEquals("token-2", server.pushTokens[context.packageName])
    }
}
