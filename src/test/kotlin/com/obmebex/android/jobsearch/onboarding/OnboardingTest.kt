/*
 * Robolectric tests that run OnboardingTestActivity against a StandInServer started per test. They
 * check that the what and where fields fill their suggestion lists from the server's autocomplete
 * endpoints. They also check that the location button either reverse-geocodes the device's
 * position or reports that no position exists. Suggestions are read as the texts of each list's
 * TextView children, and every check that waits on the server runs inside eventually.
 */
package com.obmebex.android.jobsearch.onboarding

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.obmebex.android.jobsearch.AppUtils
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.eventually
import com.obmebex.android.jobsearch.error.startStandIn
import com.obmebex.android.jobsearch.idle
import com.obmebex.android.jobsearch.onboarding.debug.OnboardingTestActivity
import com.obmebex.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before fun setUp() { server = startStandIn(context) }
    @After fun tearDown() = server.stop()

    /**
     * Precondition: every child of the list is a TextView. Returns their texts in display order,
     * or an empty list when the list has no children.
     */
    private fun suggestions(list: LinearLayout) = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }

    @Test
    fun theTestActivityShowsOnboardingWhoseFieldsSuggestFromTheServer() {
        val activity = Robolectric.buildActivity(OnboardingTestActivity::class.java).setup().get()
        idle()
        val what = activity.findViewById<EditText>(R.id.onboardingWhat)
        val whatList = activity.findViewById<LinearLayout>(R.id.onboardingWhatSuggestions)
        what.setText("bar")
        // Typing bar triggers a cmp-what lookup, and the list shows the server's three answers in
        // order.
        eventually { assertEquals(listOf("Bartender", "Barista", "Barrow Example Foods"), suggestions(whatList)) }
        val request = server.requests("/autocomplete/suggestions/cmp-what").last().query!!
        // The request's query must carry both the typed text and the type that adds companies. The
        // whole query string serves as the failure message.
        assertTrue(request, request.contains("query=bar") && request.contains("types=cmp-what-with-top-companies"))
        // Picking the first suggestion copies it into the field and empties the list.
        whatList.getChildAt(0).performClick()
        assertEquals("Bartender", what.text.toString())
        assertEquals(0, whatList.childCount)

        val where = activity.findViewById<EditText>(R.id.onboardingWhere)
        where.setText("new")
        // The where field has its own suggestion list, filled the same way from a different
        // endpoint.
        eventually { assertEquals(listOf("New York, NY", "Newark, NJ"), suggestions(activity.findViewById(R.id.onboardingWhereSuggestions))) }

        activity.findViewById<android.widget.Button>(R.id.onboardingContinue).performClick()
        // No where suggestion was picked, so the toast uses the raw typed text new, while what
        // holds the picked Bartender.
        assertEquals("Looking for Bartender in new", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        // the test harness keeps nothing
        assertNull(context.getSharedPreferences(AppUtils.PREFERENCES_NAME, Context.MODE_PRIVATE).getString(OnboardingFragment.PREF_WHAT, null))
    }

    @Test
    fun useMyLocationFillsWhereWithThePlaceOfTheDeviceOrSaysItIsUnavailable() {
        // The permission is granted before the activity is built, so both clicks below run with
        // it.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(OnboardingTestActivity::class.java).setup().get()
        val detect = activity.findViewById<android.widget.Button>(R.id.onboardingDetectLocation)
        detect.performClick()
        // No provider holds a location yet, so the first click ends in the unavailable toast.
        eventually { assertEquals("Your location is not available.", ShadowToast.getTextOfLatestToast()) }

        val locations = shadowOf(context.getSystemService(LocationManager::class.java))
        // The GPS provider must be enabled and hold a location before the second click.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.61; longitude = -122.2; time = 1 })
        detect.performClick()
        eventually { assertEquals("Bellevue, WA", activity.findViewById<EditText>(R.id.onboardingWhere).text.toString()) }
        // The coordinates reach the reverse-geocode endpoint as userLat and userLong, printed as
        // the doubles were set, and the server's answer fills the field with Bellevue, WA.
        assertEquals("userLat=47.61&userLong=-122.2", server.requests("/autocomplete/reverseGeocode").last().query)
    }
}
