package com.obmebex.android.jobsearch.sdc

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.ServerConfig
import com.obmebex.android.jobsearch.config.FeatureFlags
import com.obmebex.android.jobsearch.eventually
import com.obmebex.android.jsmbackendservices.nativeapi.ErrorType
import com.obmebex.standin.StandInServer
import com.obmebex.standin.callsSearch
import com.wlappdebug.config.RemoteConfig
import java.time.Duration
import kotlinx.coroutines.runBlocking
import location.LocationState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import xe.JobType
import xe.SalaryPeriod

@RunWith(RobolectricTestRunner::class)
class SearchFormTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer
    private lateinit var form: Fragment
    private val results = mutableMapOf<String, Bundle>()

    @Before
    fun openTheSearchForm() {
        server = StandInServer.start()
        ServerConfig(app).setApiServerOverride(server.baseUrl)
        // the form's screen: a fragment in SdcTempActivity that owns the SdcViewModel and opens the overlays
        val activity = Robolectric.buildActivity(SdcTempActivity::class.java).setup().get()
        form = Fragment()
        activity.supportFragmentManager.beginTransaction().add(R.id.sdcContainer, form).commitNow()
        listOf("title", "where").forEach { key -> form.childFragmentManager.setFragmentResultListener(key, form) { k, b -> results[k] = b } }
    }

    @After
    fun stop() = server.stop()

    private val viewModel get() = ViewModelProvider(form)[SdcViewModel::class.java]

    @Test
    fun jobTitleOverlayReturnsThePickedSuggestionWithItsOccupations() {
        val overlay = show(JobTitleOverlayDialog.newInstance("title", null))
        type(overlay, "bar")
        eventually(debounce) { assertEquals(listOf("Bartender", "Barista"), rows(overlay)) }
        rowView(overlay, "Bartender").performClick()

        val result = results["title"]!!.getParcelable<JobTitleOverlayDialog.Result>("result")!!
        assertEquals(JobTitleOverlayDialog.Result("Bartender", listOf(Occupation("Food & Beverage", "occ-food-beverage")), true), result)
        eventually(debounce) { assertTrue(server.callsSearch.selections.any { it["selected"] == "Bartender" && it["query"] == "bar" }) }
    }

    @Test
    fun jobTitleWithoutMatchesShowsTheMessageOrIsTakenAsTypedWhenFreeTextIsOn() {
        val overlay = show(JobTitleOverlayDialog.newInstance("title", null))
        type(overlay, "zzz")
        val zrp = overlay.requireView().findViewById<TextView>(R.id.sdcCandidateZrpText)
        eventually(debounce) { assertTrue(zrp.isShown) }
        assertEquals("No job titles match \"zzz\"", zrp.text.toString())

        app.getSharedPreferences(RemoteConfig.PREFS, 0).edit().putString(FeatureFlags.FREE_TEXT_JOB_TITLE_KEY, "true").commit()
        val freeText = show(JobTitleOverlayDialog.newInstance("title", "Dog walker"))
        freeText.requireView().findViewById<EditText>(R.id.sdcOverlayEditText).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(JobTitleOverlayDialog.Result("Dog walker", emptyList(), false), results["title"]!!.getParcelable<JobTitleOverlayDialog.Result>("result"))
    }

    @Test
    fun locationOverlayReturnsAPickedOrTypedPlace() {
        val overlay = show(LocationOverlayDialog.newInstance("where", "sea"))
        eventually(debounce) { assertEquals(listOf("Use my current location", "Seattle, WA"), rows(overlay)) }
        rowView(overlay, "Seattle, WA").performClick()
        assertEquals(LocationOverlayDialog.Result("Seattle, WA", true), results["where"]!!.getParcelable<LocationOverlayDialog.Result>("result"))

        val typed = show(LocationOverlayDialog.newInstance("where", "Boston, MA"))
        typed.requireView().findViewById<EditText>(R.id.sdcOverlayEditText).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(LocationOverlayDialog.Result("Boston, MA", false), results["where"]!!.getParcelable<LocationOverlayDialog.Result>("result"))
    }

    @Test
    fun currentLocationRowDetectsTheDeviceLocationAndNamesItsCity() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.61; longitude = -122.33; time = System.currentTimeMillis()
        })
        // what the form's screen does with a found location
        viewModel.foundStateLive.observe(form) { state -> if (state is LocationState.Located) viewModel.reverseGeocode(state) }

        val overlay = show(LocationOverlayDialog.newInstance("where", null))
        eventually(debounce) { assertTrue(rows(overlay).isNotEmpty()) }
        rowView(overlay, "Use my current location").performClick()

        eventually(debounce) { assertEquals("Seattle, WA", viewModel.locationTextLive.value) }
        assertEquals(LocationState.Located(47.61, -122.33, location.LocationSource.FusedCurrent), viewModel.foundStateInputLive.value)
    }

    @Test
    fun debugFakeLocationsStandInForTheSensor() {
        val debugSettings = KoinJavaComponent.get<DebugSettings>(DebugSettings::class.java)
        debugSettings.set("gps.location", "fake_san_mateo")
        viewModel.foundStateLive.observe(form) { state -> if (state is LocationState.Located) viewModel.reverseGeocode(state) }
        viewModel.startDetectingLocation()
        assertEquals(LocationState.Loading, viewModel.foundStateLive.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        eventually(debounce) { assertEquals("San Francisco, CA", viewModel.locationTextLive.value) }

        debugSettings.set("gps.location", "fake_fail")
        viewModel.startDetectingLocation()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(viewModel.foundStateLive.value is LocationState.Failed)
    }

    @Test
    fun searchJobsSendsTheCollectedFiltersAndBuildsTheWebSearch() {
        val vm = viewModel
        assertTrue(vm.isEmpty())
        vm.onLocationTextChanged("Seattle, WA")
        vm.setJobTitleText("Software")
        vm.setJobType(JobType.PartTime, true)
        vm.setJobType(JobType.FullTime, true)
        vm.setSalaryPeriod(SalaryPeriod.Yearly)
        vm.setSalaryAmount(100000.75)
        val software = Occupation("Software Development", "occ-software")
        vm.setOccupations(listOf(software, Occupation("Retail", "occ-retail")))
        vm.setOccupationSelected(software, true)

        val result = runBlocking { vm.searchJobs() }
        assertNull(result.error)
        assertEquals(listOf("j5"), result.data!!.jobSearch!!.jobs.map { it.key })
        assertTrue(vm.describeInputs().contains("\"industryName\": \"Seattle, WA\""))

        val uri = vm.buildSearchUri()!!
        assertEquals("/m/jobs", uri.path)
        assertEquals(listOf("Seattle, WA", "Software", "$100000", "fulltime"), listOf("l", "q", "salaryType", "jt").map { uri.getQueryParameter(it) })

        server.stop()
        assertEquals(ErrorType.NETWORK_ERR, runBlocking { vm.searchJobs() }.error!!.errorType)
    }

    @Test
    fun refreshRequestsAreTheirOwnEvents() {
        viewModel.requestRefresh()
        assertTrue(viewModel.refreshRequests.value!!.consume() != null)
        assertNull(viewModel.permissionRequests.value)
    }

    private fun <T : BaseOverlayDialog> show(dialog: T): T {
        dialog.show(form.childFragmentManager, "overlay")
        form.childFragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    private fun type(dialog: BaseOverlayDialog, text: String) =
        dialog.requireView().findViewById<EditText>(R.id.sdcOverlayEditText).setText(text)

    private fun list(dialog: BaseOverlayDialog) = dialog.requireView().findViewById<RecyclerView>(R.id.sdcCandidateList)

    private fun rows(dialog: BaseOverlayDialog): List<String> {
        val list = list(dialog)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    private fun rowView(dialog: BaseOverlayDialog, text: String): View {
        val list = list(dialog)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { (it as TextView).text.toString() == text }
    }

    /** The step of [eventually] here: the main looper for the next 250 ms, so the typing debounce passes. */
    private val debounce = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }
}
