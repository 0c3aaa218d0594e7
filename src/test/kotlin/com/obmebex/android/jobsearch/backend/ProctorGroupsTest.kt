/*
 * Tests of ProctorGroups, the app-wide holder of experiment buckets: the start-up call to the init
 * service, later updates and forced groups through JobSearchApplication, and parsing of the older
 * JSON form with ProctorResultJsonUtils. Each test gets a fresh server in start(); stop() uses
 * runCatching because one test has already stopped it. bucket reads the shared
 * ProctorGroups.result, so checks on it sit inside eventually until an answer is applied.
 */
package com.obmebex.android.jobsearch.backend

import com.obmebex.android.jobsearch.JobSearchApplication
import com.obmebex.android.jobsearch.await
import com.obmebex.android.jobsearch.eventually
import com.obmebex.android.jobsearch.error.startStandIn
import com.obmebex.android.jobsearch.home.LaunchNav
import com.obmebex.android.jobsearch.proctor.AndroidTestProctorGroup
import com.obmebex.android.jobsearch.proctor.ProctorGroups
import com.obmebex.android.jobsearch.util.ProctorResultJsonUtils
import com.obmebex.proctor.common.ProctorResult
import com.obmebex.standin.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProctorGroupsTest {
    private val app = RuntimeEnvironment.getApplication() as JobSearchApplication
    private lateinit var server: StandInServer

    @Before fun start() { server = startStandIn(app) }
    @After fun stop() { runCatching { server.stop() } }

    /**
     * Null when the test is missing from the result.
     */
    private fun bucket(test: String) = ProctorGroups.result.buckets[test]?.value

    @Test
    fun startUpTakesTheGroupsFromTheInitService() {
        // Constructing LaunchNav is enough to send the start-up request; the instance is not used
        // further.
        LaunchNav()
        val request = server.await("/api/init/v4/startup").single()
        assertTrue(request.query!!, request.query!!.contains("platform=android"))
        // The body must declare the test's fallback -1 and its buckets: inactive -1, control 0,
        // test 1.
        assertTrue(request.body, request.body.contains("\"droidhomeicontst\":{\"fallbackValue\":-1,\"buckets\":{\"inactive\":-1,\"control\":0,\"test\":1}"))

        // 0 or 1 means control or test, never inactive, so exactly one of the two checks below is
        // true.
        eventually { assertTrue(bucket("droidhomeicontst") in setOf(0, 1)) }
        val groups = AndroidTestProctorGroup(ProctorGroups.result)
        assertNotEquals(groups.isDroidhomeicontstControl(), groups.isDroidhomeicontstTest())
    }

    @Test
    fun updatesWaitForTheIntervalAndForcedGroupsHoldUntilReset() {
        app.updateProctorGroups()
        server.await("/api/init/v3/pgroups")
        eventually { assertTrue(bucket("droidsilentauth") in setOf(0, 1)) }
        // A second call at once sends nothing; the count of 2 below, this update plus the forced
        // call, checks that.
        app.updateProctorGroups() // within the update interval: no new call

        // Asks for bucket 1 of both tests; the comma goes out URL-encoded as %2C.
        app.forceProctorGroups("droidhomeicontst1,droidsilentauth1")
        // Index 0 is the first update, 1 the forced call.
        val forced = server.await("/api/init/v3/pgroups", 2)[1]
        // the CTK the first answer gave goes with the next call
        assertTrue(forced.query, forced.query!!.contains("forcedGroupsString=droidhomeicontst1%2Cdroidsilentauth1&generateCtk=false&ctk="))
        eventually { assertTrue(ProctorGroups.isSilentAuthEnabled()) }
        assertTrue(AndroidTestProctorGroup(ProctorGroups.result).isDroidhomeicontstTest())
        assertEquals(2, server.requests("/api/init/v3/pgroups").size)

        // the service down: the reset is kept for the next call, the last groups stay
        server.stop()
        // With the server stopped, the reset still clears forcedGroups at once, while the groups
        // of the last answer stay in force.
        app.forceProctorGroups("")
        // Time for the failing call to end before the checks.
        Thread.sleep(300)
        assertEquals("", ProctorGroups.forcedGroups)
        assertTrue(ProctorGroups.isSilentAuthEnabled())
    }

    @Test
    fun legacyJsonBecomesAResultAndBadPartsAreDropped() {
        // One complete test, "broken" with only a name, and "twopayloads" with two payload fields.
        val result = ProctorResultJsonUtils.parseProctorResultJson(JSONObject("""{"matrixVersion":"7","buckets":{
            "droidhomeicontst":{"name":"test","value":1,"description":"new icon","payload":{"stringValue":"blue"}},
            "broken":{"name":"x"},
            "twopayloads":{"name":"control","value":0,"payload":{"doubleValue":1.5,"stringValue":"red"}}}}"""))
        assertEquals("7", result.matrixVersion)
        // "broken" is dropped while "twopayloads" is kept.
        assertEquals(setOf("droidhomeicontst", "twopayloads"), result.buckets.keys)
        assertEquals("blue", result.buckets.getValue("droidhomeicontst").payload.stringValue)
        // Each bucket also becomes a test definition: one allocation with one range whose
        // bucketValue is the bucket's value.
        assertEquals(1, result.testDefinitions.getValue("droidhomeicontst").allocations.single().ranges.single().bucketValue)
        assertTrue(AndroidTestProctorGroup(result).isDroidhomeicontstTest())

        // A null JSON and empty buckets both return the shared EMPTY instance, checked by
        // identity.
        assertSame(ProctorResult.EMPTY, ProctorResultJsonUtils.parseProctorResultJson(null))
        assertSame(ProctorResult.EMPTY, ProctorResultJsonUtils.parseProctorResultJson(JSONObject("""{"buckets":{}}""")))
        // a test missing from the result is inactive: neither control nor test
        val none = AndroidTestProctorGroup.EMPTY
        assertFalse(none.isDroidhomeicontstControl() || none.isDroidhomeicontstTest())
    }
}
