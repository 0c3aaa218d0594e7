/*
 * Covers GCM registration against a StandInServer: registering with GCMRegistrar starts the GCM
 * service, which posts the registration id to the update path, where the server keeps it under the
 * device id. runStartedService hands the started intent to IndeedGCMIntentService as the system
 * would. IndeedGCMManager records whether the last update failed; the second test shows that
 * nothing is sent before the device is registered, and that a 200 answer missing the updated
 * header counts as a failure. The third test takes the older IndeedGCMManager, imported as
 * OldGCMManager, through registering and unregistering.
 */
package com.obmebex.android.jobsearch.gcm

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.android.gcm.GCMRegistrar
import com.obmebex.android.jobsearch.AppUtils
import com.obmebex.android.jobsearch.BackgroundInitializer
import com.obmebex.android.jobsearch.GCMIntentService
import com.obmebex.android.jobsearch.JobSearchApplication
import com.obmebex.android.jobsearch.error.startStandIn
import com.obmebex.android.jobsearch.eventually
import com.obmebex.standin.StandInServer
import com.obmebex.standin.registrationIds
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.obmebex.android.jobsearch.IndeedGCMManager as OldGCMManager

/** Push registration: the registrar's id reaches the GCM service, which sends it to the server. */
@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = startStandIn(context)
    private val deviceId = BackgroundInitializer.deviceId(context)

    @After
    fun stop() = server.stop()

    @Test
    fun theStartRegistersAndSendsTheRegistrationIdToTheServer() {
        // The background initializer takes an Activity; one that is built but never started is
        // enough here.
        JobSearchApplication.backgroundInitializer().initialize(Robolectric.buildActivity(Activity::class.java).get())
        runStartedService()

        // GCMRegistrar holds a non-empty registration id once the started service has run.
        val regId = GCMRegistrar.getRegistrationId(context)
        assertTrue(regId.isNotEmpty())
        assertEquals(regId, server.registrationIds[deviceId])
        // Exactly one update post, with version 0 both in the "v" header and in the body.
        val post = server.requests("/rpc/android/update").single()
        assertEquals("0", post.headers["v"])
        assertEquals(0, JSONObject(post.body).getInt("v"))
        assertFalse(IndeedGCMManager.didLastRegIdUpdateFail(context))
    }

    @Test
    fun anAnswerWithoutTheUpdatedHeaderCountsAsAFailure_andUnregisteredDevicesSendNothing() {
        IndeedGCMManager.setupGCM(context)
        runStartedService()
        // setupGCM without registerDeviceWithIndeed leads to no update post.
        assertTrue(server.requests("/rpc/android/update").isEmpty())

        // Replaces the update route with a 200 answer whose body is "{}" and which lacks the
        // updated header.
        server.route("/rpc/android/update") { StandInServer.Answer(200, "{}") }
        IndeedGCMManager.registerDeviceWithIndeed(context)
        IndeedGCMManager.sendRegIdToIndeed(context)
        assertEquals(1, server.requests("/rpc/android/update").size)
        // The request went out once, yet the manager records the update as failed.
        assertTrue(IndeedGCMManager.didLastRegIdUpdateFail(context))
    }

    @Test
    fun olderCopyRegistersThroughTheOlderServiceAndUnregisters() {
        OldGCMManager.registerDeviceWithIndeed(context)
        OldGCMManager.setupGCM(context)
        // Idles the main looper so registration work posted there runs before the started service
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val registration = shadowOf(context).nextStartedService
        val service = Robolectric.buildService(GCMIntentService::class.java, registration).create().get()
        service.onHandleIntent(registration)
        // The older path keys the server's record by AppUtils.getDeviceId; the post may land
        // later, hence eventually.
        eventually { assertEquals(GCMRegistrar.getRegistrationId(context), server.registrationIds[AppUtils.getDeviceId(context)]) }
        assertFalse(OldGCMManager.didLastRegIdUpdateFail(context))

        OldGCMManager.reRegisterWithGCM(context)
        shadowOf(Looper.getMainLooper()).idle()
        val unregistered = shadowOf(context).nextStartedService
        // The same service instance handles the unregistration intent that reRegisterWithGCM
        // started.
        service.onHandleIntent(unregistered)
        assertEquals("", GCMRegistrar.getRegistrationId(context))
        // Both the registrar's id and the older manager's stored reg id end up as empty strings,
        // not null.
        assertEquals("", context.getSharedPreferences(OldGCMManager.PREFERENCES_NAME, 0).getString(OldGCMManager.REG_ID_KEY, null))
    }
}
