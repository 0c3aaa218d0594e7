/*
 * Robolectric tests that drive the search form fragment inside SdcTempActivity, with a
 * StandInServer set as the API server before each test. Each field opens a BaseOverlayDialog, and
 * the helpers reach its text box, candidate list and no-match text. Typing is debounced, so checks
 * on suggestions step the main looper 250 ms at a time through debounce. The tests cover a picked
 * title with a detected city, search filters and the web search intent, free text, debug fake
 * locations and the view model's refresh request.
 */
package com.obmebex.android.jobsearch.sdc

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.obmebex.android.jobsearch.MainActivity
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.ServerConfig
import com.obmebex.android.jobsearch.config.FeatureFlags
import com.obmebex.android.jobsearch.eventually
import com.obmebex.android.jobsearch.idle
import com.obmebex.android.jobsearch.viewsIn
import com.obmebex.standin.StandInServer
import com.obmebex.standin.callsSearch
import com.wlappdebug.config.RemoteConfig
import java.time.Duration
import location.LocationState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import settings.Settings.DebugSettings

@RunWith(RobolectricTestRunner::class)
class SearchFormTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer
    private lateinit var activity: SdcTempActivity
    private lateinit var form: Fragment

    @Before
    fun openTheSearchForm() {
        server = StandInServer.start()
        ServerConfig(app).setApiServerOverride(server.baseUrl)
        activity = Robolectric.buildActivity(SdcTempActivity::class.java).setup().get()
        // The form is the fragment in sdcContainer, and every view lookup goes through its root
        // view.
        form = activity.supportFragmentManager.findFragmentById(R.id.sdcContainer)!!
    }

    @After
    fun stop() = server.stop()

    @Test
    fun pickedTitleAndDetectedCitySearchTheJobsAndOpenTheSitesSearch() {
        // Nothing is chosen yet, so the search button starts disabled.
        assertFalse(view<View>(R.id.sdcSearchButton).isEnabled)
        val title = open(R.id.sdcJobTitleField)
        type(title, "bar")
        eventually(debounce) { assertEquals(listOf("Bartender", "Barista"), rows(title)) }
        rowView(title, "Bartender").performClick()
        assertEquals("Bartender", text(R.id.sdcJobTitleField))
        // The server logs each suggestion pick with both the typed query and the chosen title.
        eventually(debounce) { assertTrue(server.callsSearch.selections.any { it["selected"] == "Bartender" && it["query"] == "bar" }) }

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The device's position is set before the location overlay opens.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.61; longitude = -122.33; time = System.currentTimeMillis()
        })
        val where = open(R.id.sdcLocationField)
        // The overlay's rows must exist before one of them can be clicked.
        eventually(debounce) { assertTrue(rows(where).isNotEmpty()) }
        rowView(where, "Use my current location").performClick()
        // The current-location row resolves the simulated position to Seattle, WA.
        eventually(debounce) { assertEquals("Seattle, WA", text(R.id.sdcLocationField)) }

        // no job type or occupation picked: the search sends no such filter
        view<View>(R.id.sdcSearchButton).performClick()
        // The result shows the first job's title and company.
        eventually { assertEquals("Bartender, Acme Bistro", text(R.id.sdcResults)) }
        view<View>(R.id.sdcWebSearchButton).performClick()
        // The web search starts MainActivity; building it from that intent shows which page it
        // loads.
        val shell = Robolectric.buildActivity(MainActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        idle()
        val page = Uri.parse(shadowOf(shell.get().indeedWebView).lastLoadedUrl)
        shell.pause().stop().destroy() // the app's one web shell: the next one starts after it
        // Path /m/jobs, with l from the detected city and q from the picked title.
        assertEquals(listOf("/m/jobs", "Seattle, WA", "Bartender"), listOf(page.path, page.getQueryParameter("l"), page.getQueryParameter("q")))
    }

    @Test
    fun jobTypeSalaryAndOccupationNarrowTheSearchAndAServerDownShowsTheError() {
        val title = open(R.id.sdcJobTitleField)
        type(title, "soft")
        eventually(debounce) { assertEquals(listOf("Software Engineer"), rows(title)) }
        rowView(title, "Software Engineer").performClick()
        // Taps the compound buttons whose labels match, in this order: occupation, job type,
        // salary period.
        listOf("Software Development", "Internship", "Yearly").forEach { label -> viewsIn<CompoundButton>(form.requireView()).first { it.text == label }.performClick() }
        view<EditText>(R.id.sdcSalaryAmount).setText("55000.75")

        view<View>(R.id.sdcSearchButton).performClick()
        eventually { assertEquals("Software Engineer, Acme Cloud", text(R.id.sdcResults)) }
        view<View>(R.id.sdcWebSearchButton).performClick()
        // The search URL travels as the RECENT_SEARCH_APP_WIDGET_SERP_URL extra.
        val page = Uri.parse(shadowOf(activity).nextStartedActivity.getStringExtra("RECENT_SEARCH_APP_WIDGET_SERP_URL"))
        // The salary 55000.75 reaches the site as $55000 with the fraction dropped, and Internship
        // arrives as jt=internship.
        assertEquals(listOf("$55000", "internship"), listOf(page.getQueryParameter("salaryType"), page.getQueryParameter("jt")))

        // With the server stopped, the same search shows the error along with its code.
        server.stop()
        view<View>(R.id.sdcSearchButton).performClick()
        eventually { assertEquals("The search failed (NETWORK_ERR)", text(R.id.sdcResults)) }
    }

    @Test
    fun typedTextIsTakenAsTypedAndATitleOnlyWithFreeTextOn() {
        val title = open(R.id.sdcJobTitleField)
        type(title, "zzz")
        val zrp = title.requireView().findViewById<TextView>(R.id.sdcCandidateZrpText)
        // zzz matches no title, so the no-match text is shown.
        eventually(debounce) { assertTrue(zrp.isShown) }
        assertEquals("No job titles match \"zzz\"", zrp.text.toString())
        // Dismissed so that the next open() returns the new overlay instead of this one.
        title.dismiss()

        // With the free-text flag on, submitting text that matches no title sets it as typed.
        app.getSharedPreferences(RemoteConfig.PREFS, Context.MODE_PRIVATE).edit().putString(FeatureFlags.FREE_TEXT_JOB_TITLE_KEY, "true").commit()
        submit(open(R.id.sdcJobTitleField), "Dog walker")
        assertEquals("Dog walker", text(R.id.sdcJobTitleField))
        // With the flag still on, the location field also takes the typed place.
        submit(open(R.id.sdcLocationField), "Boston, MA")
        assertEquals("Boston, MA", text(R.id.sdcLocationField))
    }

    @Test
    fun debugFakeLocationsStandInForTheSensor() {
        // Scoped to the form fragment's ViewModelStore.
        val viewModel = ViewModelProvider(form)[SdcViewModel::class.java]
        val debugSettings = KoinJavaComponent.get<DebugSettings>(DebugSettings::class.java)
        // Detection reads this debug setting, and the test expects fake_san_mateo to yield San
        // Francisco, CA.
        debugSettings.set("gps.location", "fake_san_mateo")
        viewModel.startDetectingLocation()
        // Detection is still pending right after the call.
        assertEquals(LocationState.Loading, viewModel.foundStateLive.value)
        // Five seconds of main-looper time let the detection finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        eventually(debounce) { assertEquals("San Francisco, CA", text(R.id.sdcLocationField)) }

        debugSettings.set("gps.location", "fake_fail")
        viewModel.startDetectingLocation()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // fake_fail ends in a Failed state.
        assertTrue(viewModel.foundStateLive.value is LocationState.Failed)
    }

    @Test
    fun aRefreshRequestReachesTheRefreshObserversAndAsksNoPermission() {
        val viewModel = ViewModelProvider(form)[SdcViewModel::class.java]
        viewModel.requestRefresh()
        // Maps each live value to whether it is set: a refresh is requested, a permission is not.
        assertEquals(listOf(true, false), listOf(viewModel.refreshRequests, viewModel.permissionRequests).map { it.value != null })
    }

    /**
     * The type is inferred at the call site, so asking for the wrong T fails with a cast error.
     */
    private fun <T : View> view(id: Int): T = form.requireView().findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /** Taps the field [id] of the form; its overlay is returned. */
    private fun open(id: Int): BaseOverlayDialog {
        // The click opens the overlay, and idle lets the fragment transaction run before the
        // lookup.
        view<View>(id).performClick()
        idle()
        // The newest overlay is the last one in the child fragment manager.
        return form.childFragmentManager.fragments.filterIsInstance<BaseOverlayDialog>().last()
    }

    private fun type(dialog: BaseOverlayDialog, text: String) =
        dialog.requireView().findViewById<EditText>(R.id.sdcOverlayEditText).setText(text)

    private fun submit(dialog: BaseOverlayDialog, text: String) {
        type(dialog, text)
        // Sends Done from the text box, as the keyboard would.
        dialog.requireView().findViewById<EditText>(R.id.sdcOverlayEditText).onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    private fun list(dialog: BaseOverlayDialog) = dialog.requireView().findViewById<RecyclerView>(R.id.sdcCandidateList)

    private fun rows(dialog: BaseOverlayDialog): List<String> {
        val list = list(dialog)
        // A RecyclerView creates its rows only during layout, so the list is measured and laid out
        // at 1080 by 1920 first.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    private fun rowView(dialog: BaseOverlayDialog, text: String): View {
        val list = list(dialog)
        // Does not lay out again, so it relies on an earlier rows() call; first throws if no row
        // has that text.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { (it as TextView).text.toString() == text }
    }

    /** The step of [eventually] here: the main looper for the next 250 ms, so the typing debounce passes. */
    private val debounce = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }
}
