/*
 * Lets the user enter a location: typed text waits briefly, then goes to an autocomplete service,
 * and its suggestions fill a list below a single detect-location row. The user finishes either by
 * picking a suggestion or, when the setting allows, by pressing Done. Both paths post a Result
 * under requestKey through the fragment result API and then dismiss. Picking a suggestion also
 * records the selection and ends the service session first. Analytics events are logged for the
 * page view, result counts, text submission and suggestion clicks.
 */
package com.obmebex.android.jobsearch.sdc

import tracking.AnalyticsLogger
import tracking.EventTracker
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import autocomplete.AutocompleteProvider
import autocomplete.Candidate
import autocomplete.candidateLabel
import com.obmebex.android.jobsearch.R
import settings.Settings
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import org.koin.android.ext.android.inject
import suggestions.AutocompleteService
import com.obmebex.android.jobsearch.analytics.AnalyticsTracker

class LocationOverlayDialog : BaseOverlayDialog() {

    /**
     * Scoped to the parent fragment, so detect-location requests go to the view model the parent
     * shares rather than one owned by this dialog.
     */
    private val viewModel: SdcViewModel by viewModels({ requireParentFragment() })

    private val detectLocationAdapter = DetectLocationAdapter(::onDetectLocationClick)
    private val candidateAdapter = CandidateAdapter<LocationCandidateData>(::onCandidateClick)

    private val analyticsTracker: AnalyticsTracker by inject()

    private val analyticsScreen = EventTracker("sdc", "sdc_v0")

    /**
     * Lazy, so the service is created on first use; if nothing used it earlier, the close call in
     * onDestroy creates it just to close it.
     */
    private val autocompleteService: AutocompleteService by lazy {
        AutocompleteProvider.getInstance().createAutocompleteService()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closed in onDestroy rather than when the view is destroyed, so one service instance
        // outlives view recreation.
        autocompleteService.close()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.sdcOverlayTextInputLayout.placeholderText =
            binding.sdcOverlayTextInputLayout.resources.getString(R.string.sdc_location_example)
        binding.sdcOverlayEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every text change triggers a search, including the programmatic setText of the
                // initial value below.
                s?.let { suggest(it.toString()) }
            }
        })

        if (Settings.isSubmitOnDoneEnabled()) {
            binding.sdcOverlayEditText.setOnEditorActionListener(::onEditorAction)
        }

        // Prefilling fires the watcher, so suggestions for the restored text load at once; the
        // selection puts the cursor after the last character.
        initialValue.takeUnless { it.isNullOrEmpty() }?.let {
            binding.sdcOverlayEditText.setText(it)
            binding.sdcOverlayEditText.setSelection(binding.sdcOverlayEditText.length())
        }
        // The detect-location row always comes first at position 0, with the candidates after it.
        binding.sdcCandidateList.adapter = ConcatAdapter(detectLocationAdapter, candidateAdapter)

        AnalyticsLogger.log(analyticsTracker, analyticsScreen.pageView("sdc-1-location-search"))
    }

    private fun suggest(query: String) {
        // Cancelling the previous job means only the latest query reaches the list; typing three
        // letters within 200 ms each produces one search, for the full text.
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            // debounce typing before querying
            delay(200)
            autocompleteService.search(query).apply {
                this.onSuccess { suggestions ->
                    // track completion of search call
                    AnalyticsLogger.log(
                        analyticsTracker,
                        analyticsScreen.autocompleteResults(
                            "sdc-1-location-search",
                            "sdc-1-location-search-autocomplete",
                            suggestions.size
                        )
                    )
                    // The index is the suggestion's position in the returned list, which is later
                    // passed back to recordSelection.
                    candidateAdapter.submitList(suggestions.mapIndexed { index, suggestion ->
                        Candidate(
                            candidateLabel(suggestion),
                            LocationCandidateData(query, index, suggestion.title)
                        )
                    })
                }
                // On failure the list is left as it was, so suggestions from the previous query
                // stay visible.
                this.onFailure {
                    Logger.error("LocationOverlayDialog", "Autocomplete call failed: $it", throwable = it)
                }
            }
        }
    }

    private fun onSearchSubmitted(query: String) {
        AnalyticsLogger.log(
            analyticsTracker,
            analyticsScreen.interactionTextInputComplete(
                "sdc-1-location-search",
                "sdc-1-location-search-input"
            ) {
                // Logged before the blank check, so empty submissions are still tracked, with
                // hasData set to false.
                put("hasData", query.isNotBlank())
            }
        )

        if (query.isBlank()) return
        // Typed text is returned with goToNextPage false, while a picked suggestion returns true.
        setFragmentResult(requestKey, bundleOf("result" to Result(query, false)))
        dismiss()
    }

    private fun onCandidateClick(candidate: Candidate<LocationCandidateData>) {
        autocompleteService.recordSelection(candidate.data.query, candidate.data.index, candidate.data.suggestion)
        autocompleteService.endSession()
        // The returned location is the suggestion title, not the text the user typed.
        setFragmentResult(requestKey, bundleOf("result" to Result(candidate.data.suggestion, true)))
        dismiss()

        AnalyticsLogger.log(
            analyticsTracker,
            analyticsScreen.interactionClick(
                "sdc-1-location-search",
                "sdc-1-location-search-autocomplete"
            )
        )
    }

    private fun onDetectLocationClick(view: View) {
        val context = view.context
        viewModel.detectLocationIfPermitted(context)
    }

    /**
     * Only Done is consumed; returning false for any other action leaves it to the default
     * handling.
     */
    private fun onEditorAction(
        view: TextView,
        actionId: Int,
        event: KeyEvent?,
    ): Boolean = when (actionId) {
        EditorInfo.IME_ACTION_DONE -> {
            onSearchSubmitted(view.text.toString())
            true
        }
        else -> false
    }

    /**
     * Parcelable so it can travel inside the result Bundle under the "result" key.
     */
    @Parcelize
    data class Result(val location: String, val goToNextPage: Boolean) : Parcelable

    private data class LocationCandidateData(
        val query: String,
        val index: Int,
        val suggestion: String
    )

    internal class DetectLocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    internal class DetectLocationAdapter(
        private val onDetectLocationClick: (View) -> Unit
    ) : RecyclerView.Adapter<DetectLocationViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetectLocationViewHolder {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_sdc_current_location, parent, false)
            return DetectLocationViewHolder(view)
        }

        override fun onBindViewHolder(holder: DetectLocationViewHolder, position: Int) {
            holder.itemView.setOnClickListener { onDetectLocationClick(it) }
        }

        /**
         * Exactly one row, whatever the query or the candidate count.
         */
        override fun getItemCount(): Int = 1
    }

    companion object {

        /**
         * The arguments use the keys "requestKey" and "initialValue"; a null initialValue leaves
         * the field empty.
         */
        fun newInstance(
            requestKey: String,
            initialValue: String?
        ): LocationOverlayDialog = LocationOverlayDialog().apply {
            this.arguments = bundleOf(
                "requestKey" to requestKey,
                "initialValue" to initialValue
            )
        }
    }
}
