/*
 * Robolectric tests that drive three native screens through LaunchNav. LaunchNav opens a
 * destination by id and gives the test its activity, nav controller and current fragment. A
 * StandInServer started before each test records the app's requests and is stopped after it. The
 * menu test follows the back stack from the menu to an item's page and back out. The block-screen
 * test checks the store intent that Update starts, and the debug-screen test reads the URL each
 * opened dialog loads.
 */
package com.obmebex.android.jobsearch.nativenav

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.DialogFragment
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.await
import com.obmebex.android.jobsearch.clickText
import com.obmebex.android.jobsearch.error.startStandIn
import com.obmebex.android.jobsearch.home.LaunchNav
import com.obmebex.android.jobsearch.idle
import com.obmebex.android.jobsearch.typeText
import com.obmebex.android.jobsearch.visibleTexts
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.standin.StandInServer
import nativenavui.NativeNavMenuFragmentArgs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeScreensTest {
    private lateinit var server: StandInServer

    @Before fun setUp() { server = startStandIn(RuntimeEnvironment.getApplication()) }
    @After fun tearDown() = server.stop()

    /**
     * Reads every visible text under the activity's window, not only the current fragment's views.
     */
    private fun texts(launch: LaunchNav) = visibleTexts(launch.activity.window.decorView)

    /**
     * Precondition: the current fragment's root view is a ModalWebview, otherwise the cast throws.
     * The URL returned is the one Robolectric's shadow last saw loaded.
     */
    private fun pageOf(launch: LaunchNav) = shadowOf(launch.current.requireView() as ModalWebview).lastLoadedUrl

    @Test
    fun theNavMenuOpensAnItemsPageLogsItAndBackGoesToItsRoute() {
        // The menu is opened with route myjobs, which is the page the back step below is expected
        // to reach.
        val launch = LaunchNav().open(R.id.nativeNavMenu, NativeNavMenuFragmentArgs("myjobs").toBundle())
        assertTrue(texts(launch).containsAll(listOf("Find jobs", "My jobs", "Profile")))
        // await blocks until the path has been requested. Index 0 is the first log, sent when the
        // menu opens.
        assertTrue(server.await("/m/rpc/log/slog")[0].body.contains("\"source\":\"native-nav-menu\""))

        clickText(launch.activity, "Profile")
        assertEquals(R.id.nativeNavWebViewFragment, launch.nav.currentDestination!!.id)
        assertEquals(server.baseUrl + "/m/profile", pageOf(launch))
        // Waits for two slog requests. The second is the click's log, tagged with the item's
        // element.
        assertTrue(server.await("/m/rpc/log/slog", 2)[1].body.contains("\"element\":\"profile\""))

        // The back stack here is launch screen, then menu, then the Profile page, so popping
        // leaves the menu on top.
        launch.nav.popBackStack()
        idle()
        // Back on the menu does not return to the launch screen. The test expects the web view
        // destination showing the menu's own route, /m/myjobs.
        launch.activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(R.id.nativeNavWebViewFragment, launch.nav.currentDestination!!.id)
        assertEquals(server.baseUrl + "/m/myjobs", pageOf(launch))
        // One pop from that page reaches the launch screen, so the menu is no longer on the stack
        // below it.
        launch.nav.popBackStack()
        assertEquals(R.id.launchScreen, launch.nav.currentDestination!!.id)
    }

    @Test
    fun theBlockScreenAsksForTheUpdateAndOpensTheStore() {
        val launch = LaunchNav().open(R.id.blockApp)
        assertTrue(texts(launch).contains("Update required"))
        clickText(launch.activity, "Update")
        val store = shadowOf(launch.activity).nextStartedActivity
        // Pairing action and data lets one assertion check both. The store link carries the app's
        // package name as its id.
        assertEquals(Intent.ACTION_VIEW to Uri.parse("market://details?id=com.obmebex.android.jobsearch"), store.action to store.data)
    }

    @Test
    fun theTareDebugScreenOpensTareDialogsAndCloses() {
        val launch = LaunchNav().open(R.id.tareDebug)
        // Finds the dialog by its tag, reads its page, then dismisses it. That way the next lookup
        // finds the dialog opened by the next click rather than this one.
        fun dialogPage(): String {
            val dialog = launch.shown<DialogFragment>("tare-debug-screen")!!
            return shadowOf(dialog.requireView() as ModalWebview).lastLoadedUrl.also { dialog.dismiss() }
        }
        clickText(launch.activity, "Search: Bartender in Seattle, WA")
        // The label's query and place are URL-encoded into q and l: the comma becomes %2C and the
        // space %20.
        assertEquals(server.baseUrl + "/m/jobs?q=Bartender&l=Seattle%2C%20WA", dialogPage())

        typeText(launch.activity.window.decorView, "Job key", "abc 123")
        clickText(launch.activity, "Open job")
        // The typed key keeps its space, sent as %20 in the jk parameter.
        assertEquals(server.baseUrl + "/m/viewjob?jk=abc%20123", dialogPage())

        clickText(launch.activity, "Close")
        // Close leaves the debug screen, so the launch screen is current again.
        assertEquals(R.id.launchScreen, launch.nav.currentDestination!!.id)
    }
}
