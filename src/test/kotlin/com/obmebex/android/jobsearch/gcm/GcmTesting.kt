package com.obmebex.android.jobsearch.gcm

import com.obmebex.android.jobsearch.idle
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Hands the intent the GCM receiver started to the service, as the system does. */
internal fun runStartedService() {
    // idle() lets the receiver's startService run so it is recorded.
    idle()
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    assertEquals(IndeedGCMIntentService::class.java.name, intent.component!!.className)
    // Robolectric records started services without running them, so onHandleIntent is called
    // directly.
    Robolectric.buildService(IndeedGCMIntentService::class.java, intent).create().get().onHandleIntent(intent)
}
