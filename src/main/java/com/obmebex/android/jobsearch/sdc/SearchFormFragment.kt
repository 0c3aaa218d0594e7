/*
 * Drives the search form's views from an SdcViewModel held by this fragment. Taps on the title and
 * location fields open overlay dialogs on the child fragment manager. Their picks come back
 * through fragment-result listeners under TITLE_KEY and LOCATION_KEY and go into the view model.
 * LiveData observers write the view model's state back into the fields, rebuild the occupation
 * checkboxes and enable the two search buttons. The permission launcher is given to the view model
 * in onViewCreated and cleared in onDestroyView.
 */
package com.obmebex.android.jobsearch.sdc

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.obmebex.android.jobsearch.MainActivity
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.RECENT_SEARCH_APP_WIDGET_SERP_KEYWORD
import com.obmebex.android.jobsearch.RECENT_SEARCH_APP_WIDGET_SERP_LOCATION
import com.obmebex.android.jobsearch.RECENT_SEARCH_APP_WIDGET_SERP_URL
import kotlinx.coroutines.launch
import location.LocationState
import xe.JobType
import xe.SalaryPeriod

/**
 * The search form: the job-title and location fields open their overlays, whose picks feed the
 * [SdcViewModel] it owns; job types, salary and occupations narrow the search; Search lists the jobs
 * found, and the site's search page opens in the web shell.
 */
class SearchFormFragment : Fragment() {
    /**
     * Scoped to this fragment, so the form's state survives a configuration change; the overlays
     * reach it only through fragment results.
     */
    private val viewModel: SdcViewModel by viewModels()

    /** "Use my current location" asks for the permission through this; a grant starts the detection. */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.containsValue(true)) viewModel.startDetectingLocation()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_sdc_search_form, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set again for each new view, because onDestroyView clears it.
        viewModel.setPermissionLauncher(permissionLauncher)
        val title = view.findViewById<TextView>(R.id.sdcJobTitleField)
        val where = view.findViewById<TextView>(R.id.sdcLocationField)
        // The field's current text becomes the overlay's initial value, and the request key
        // doubles as the dialog's tag.
        title.setOnClickListener { JobTitleOverlayDialog.newInstance(TITLE_KEY, title.text.toString()).show(childFragmentManager, TITLE_KEY) }
        where.setOnClickListener { LocationOverlayDialog.newInstance(LOCATION_KEY, where.text.toString()).show(childFragmentManager, LOCATION_KEY) }
        // Tied to viewLifecycleOwner, so the listener goes away with the view and is registered
        // again here; the bundle must hold a Result under "result", or the !! throws.
        childFragmentManager.setFragmentResultListener(TITLE_KEY, viewLifecycleOwner) { _, bundle ->
            val result = bundle.getParcelable<JobTitleOverlayDialog.Result>("result")!!
            viewModel.setJobTitleText(result.jobTitle)
            viewModel.setOccupations(result.occupations)
        }
        childFragmentManager.setFragmentResultListener(LOCATION_KEY, viewLifecycleOwner) { _, bundle ->
            viewModel.onLocationTextChanged(bundle.getParcelable<LocationOverlayDialog.Result>("result")!!.location)
        }
        // Nothing else decides searchability: the form can search once it has a title or a location.
        viewModel.jobTitleTextLive.observe(viewLifecycleOwner) { title.text = it; updateCanSearch() }
        viewModel.locationTextLive.observe(viewLifecycleOwner) { where.text = it; updateCanSearch() }
        // Only a Located state is turned into text, through reverseGeocode; other states are
        // ignored here.
        viewModel.foundStateLive.observe(viewLifecycleOwner) { state ->
            if (state is LocationState.Located) viewModel.reverseGeocode(state)
        }

        val jobTypes = view.findViewById<LinearLayout>(R.id.sdcJobTypes)
        // One checkbox per JobType, labelled with the enum name; each starts unchecked.
        JobType.values().forEach { type -> jobTypes.addView(checkBox(type.name, false) { viewModel.setJobType(type, it) }) }
        // Text that is not a number, including empty text, sends null.
        view.findViewById<EditText>(R.id.sdcSalaryAmount).doAfterTextChanged { viewModel.setSalaryAmount(it.toString().toDoubleOrNull()) }
        val periods = view.findViewById<RadioGroup>(R.id.sdcSalaryPeriods)
        // Radio buttons report on click, so a period is sent only when the user taps one, not
        // while the group is built.
        SalaryPeriod.values().forEach { period ->
            periods.addView(RadioButton(requireContext()).apply { text = period.name; setOnClickListener { viewModel.setSalaryPeriod(period) } })
        }
        val occupations = view.findViewById<LinearLayout>(R.id.sdcOccupations)
        // One row for "all", then one per occupation of the picked title; redrawn as the view model changes them.
        val showOccupations = Observer<Any?> {
            // Rebuilt from scratch on every change; the boxes get their checked state before their
            // listener, so building them does not call back into the view model.
            occupations.removeAllViews()
            occupations.addView(checkBox(getString(R.string.sdc_all_occupations), viewModel.allOccupationsSelectedLive.value == true) {
                viewModel.setAllOccupationsSelected(it)
            })
            viewModel.occupationListLive.value.orEmpty().forEach { occupation ->
                occupations.addView(checkBox(occupation.label, occupation in viewModel.selectedOccupationsLive.value.orEmpty()) {
                    viewModel.setOccupationSelected(occupation, it)
                })
            }
        }
        // The same observer is used for three LiveData, so a change to any of them redraws every
        // row; each source that already has a value delivers it on start.
        viewModel.occupationListLive.observe(viewLifecycleOwner, showOccupations)
        viewModel.selectedOccupationsLive.observe(viewLifecycleOwner, showOccupations)
        viewModel.allOccupationsSelectedLive.observe(viewLifecycleOwner, showOccupations)

        val search = view.findViewById<View>(R.id.sdcSearchButton)
        val webSearch = view.findViewById<View>(R.id.sdcWebSearchButton)
        val results = view.findViewById<TextView>(R.id.sdcResults)
        // Both buttons follow canSearchLive, which updateCanSearch sets whenever the title or the
        // location text changes.
        viewModel.canSearchLive.observe(viewLifecycleOwner) { search.isEnabled = it; webSearch.isEnabled = it }
        search.setOnClickListener {
            // Runs in the view's lifecycle scope, so leaving the view cancels a search in flight
            // before it writes to the old views.
            viewLifecycleOwner.lifecycleScope.launch {
                val result = viewModel.searchJobs()
                val jobs = result.data?.jobSearch?.jobs.orEmpty()
                // An error wins even if jobs came back. A missing or empty job list gives the
                // no-jobs text. Otherwise each job gets one "title, company" line.
                results.text = when {
                    result.error != null -> getString(R.string.sdc_search_failed, result.error.errorType)
                    jobs.isEmpty() -> getString(R.string.sdc_no_jobs)
                    else -> jobs.joinToString("\n") { "${it.title}, ${it.company}" }
                }
            }
        }
        // The web shell opens the search page as it opens a results-page link of the recent-search widget.
        webSearch.setOnClickListener {
            // When buildSearchUri returns null, nothing is started.
            viewModel.buildSearchUri()?.let { uri ->
                startActivity(Intent(requireContext(), MainActivity::class.java)
                    .putExtra(RECENT_SEARCH_APP_WIDGET_SERP_URL, uri.toString())
                    .putExtra(RECENT_SEARCH_APP_WIDGET_SERP_KEYWORD, viewModel.jobTitleTextLive.value)
                    .putExtra(RECENT_SEARCH_APP_WIDGET_SERP_LOCATION, viewModel.locationTextLive.value))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.setPermissionLauncher(null)
    }

    /**
     * Example: title "" and location "Austin" gives true; both null or empty gives false.
     */
    private fun updateCanSearch() =
        viewModel.setCanSearch(!viewModel.jobTitleTextLive.value.isNullOrEmpty() || !viewModel.locationTextLive.value.isNullOrEmpty())

    private fun checkBox(label: String, checked: Boolean, onChange: (Boolean) -> Unit) = CheckBox(requireContext()).apply {
        text = label
        // Set before the listener is attached, so the starting value does not fire onChange.
        isChecked = checked
        setOnCheckedChangeListener { _, isChecked -> onChange(isChecked) }
    }

    /**
     * Each key serves both as a fragment-result request key and as a dialog tag.
     */
    private companion object {
        const val TITLE_KEY = "sdcJobTitle"
        const val LOCATION_KEY = "sdcLocation"
    }
}
