/*
 * A dialog that lets the user type a job title, turns each edit into a delayed autocomplete query,
 * and shows the returned suggestions in a list or a zero-results message. Picking a suggestion
 * records the selection with the autocomplete client, logs a click, sends a parcelable Result
 * under the request key, and dismisses. When the free-text flag is on, the keyboard's done action
 * instead sends the raw text with no occupations. The autocomplete client is created lazily and
 * closed in onDestroy, and Result is written to and read from a Parcel field by field in one fixed
 * order.
 */
package com.obmebex.android.jobsearch.sdc

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import com.obmebex.android.jobsearch.R
import com.misanor.autocompleteclient.jsonmodels.Concept
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import com.obmebex.android.jobsearch.config.FeatureFlags
import suggestions.AutocompleteClient
import com.obmebex.android.jobsearch.sdc.AutocompleteClientFactory
import autocomplete.Candidate
import autocomplete.CandidateFactory
import com.obmebex.android.jobsearch.analytics.AnalyticsTracker
import tracking.AnalyticsLogger
import tracking.EventTracker
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import kotlin.LazyThreadSafetyMode

/**
 * Overlay that allows users to enter a job title for searching.
 */
internal class JobTitleOverlayDialog : BaseOverlayDialog() {
    /**
     * Created with the dialog instance rather than the view, so the same adapter and its list are
     * reattached whenever onViewCreated runs again.
     */
    private val candidateAdapter = CandidateAdapter(::onCandidateClick)

    /**
     * Built from the factory's shared instance on first access, whether that comes from suggest,
     * onCandidateClick or onDestroy.
     */
    private val autocompleteClient: AutocompleteClient by lazy {
        AutocompleteClientFactory.getInstance().create()
    }

    /**
     * Every analytics event in this dialog is built through this tracker, so all of them carry the
     * same page values.
     */
    private val tracker = EventTracker(userfacingpage = "sdc", actionPage = "sdc_v0")
    /**
     * Injected lazily with synchronized initialization, so the instance is resolved on first use.
     */
    private val analytics: AnalyticsTracker by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)

    /**
     * The client is closed with the dialog instance, which may outlive its view; a later view
     * keeps using the same open client.
     */
    override fun onDestroy() {
        super.onDestroy()

        autocompleteClient.close()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.sdcOverlayTextInputLayout.placeholderText =
            view.resources.getString(R.string.sdc_job_title_example)

        binding.sdcOverlayEditText.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // This also fires for the setText call below, so a prefilled initial value starts
                // a suggestion request as soon as the view is created.
                override fun afterTextChanged(s: Editable?) {
                    if (s != null) {
                        suggest(s.toString())
                    }
                }
            }
        )

        // Submitting the typed text with the keyboard's "done" action is behind a flag.
        if (FeatureFlags.isFreeTextJobTitleEnabled()) {
            // Returning true consumes the done action; any other action returns false and keeps
            // its default handling.
            binding.sdcOverlayEditText.setOnEditorActionListener { view, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitQuery(view.text.toString())
                    true
                } else {
                    false
                }
            }
        }

        if (!initialValue.isNullOrEmpty()) {
            binding.sdcOverlayEditText.setText(initialValue)
            // Places the cursor after the prefilled text so typing continues at the end.
            binding.sdcOverlayEditText.setSelection(binding.sdcOverlayEditText.length())
        }
        binding.sdcCandidateList.adapter = candidateAdapter

        // Track impressions only at dialog creation.
        if (savedInstanceState == null) {
            // For example, an initial value of "nurse" logs hasData and jobTitle as true; a null
            // or empty one logs both as false.
            AnalyticsLogger.log(
                analytics,
                tracker.impression(
                    location = "sdc-4-job-title",
                    control = "sdc-4-job-title-search",
                    hasData = initialValue.isNullOrEmpty().not(),
                    jobTitle = initialValue.isNullOrEmpty().not(),
                )
            )
        }
    }

    /**
     * The selection is recorded with the query and list position that produced this row, so it
     * reflects what the user saw rather than the current text.
     */
    private fun onCandidateClick(candidate: Candidate<JobTitleCandidateData>) {
        autocompleteClient.recordSelection(
            query = candidate.data.query,
            index = candidate.data.index,
            selected = candidate.data.suggestion,
        )
        autocompleteClient.reset()

        AnalyticsLogger.log(
            analytics,
            tracker.click(
                control = "sdc-4-job-title-search",
                action = "sdc-4-job-title-search-autocomplete",
            )
        )

        // A picked suggestion sets goToNextPage to true and maps each of its concepts to an
        // Occupation through Occupation.fromConcept.
        setFragmentResult(
            requestKey,
            bundleOf(
                "result" to
                    Result(
                        jobTitle = candidate.data.suggestion,
                        occupations = candidate.data.concepts.map { with(Occupation) { it.fromConcept() } },
                        goToNextPage = true
                    )
            )
        )

        dismiss()
    }

    /**
     * The input event is logged even for blank text, with hasData false; blank or whitespace-only
     * text then returns early, so no result is sent and the dialog stays open.
     */
    private fun submitQuery(query: String) {
        AnalyticsLogger.log(
            analytics,
            tracker.interactionTextInputComplete(
                control = "sdc-4-job-title-search",
                action = "sdc-4-job-title-search-input",
            ) { put("hasData", query.isBlank().not()) }
        )
        if (query.isBlank()) {
            return
        }

        // Free text carries no occupations and sets goToNextPage to false, unlike a picked
        // suggestion.
        setFragmentResult(
            requestKey,
            bundleOf("result" to Result(jobTitle = query, occupations = emptyList(), goToNextPage = false))
        )
        dismiss()
    }

    private fun suggest(query: String) {
        // Cancel any previous search and then wait a tiny delay. This combination prevents each
        // keystroke from making a request.
        searchJob?.cancel()
        // For example, typing "n", "nu" and "nur" within 200 ms cancels the first two jobs during
        // their delay, so only "nur" reaches the client.
        searchJob = lifecycleScope.launch {
            delay(200L)

            val result = autocompleteClient.query(query)
            // Only a successful response updates the list, the message and the result-count event.
            result.onSuccess { list ->
                AnalyticsLogger.log(
                    analytics,
                    tracker.resultCount(
                        control = "sdc-4-job-title-search",
                        action = "sdc-4-job-title-search-autocomplete",
                        resultCount = list.size
                    )
                )

                // Show zero-results message, if needed. If there were results, the message is hidden.
                if (list.isEmpty() && !query.isBlank()) {
                    // This branch runs only for a non-blank query with no results; a blank query
                    // with an empty list falls to the else branch and shows an empty list.
                    binding.sdcCandidateList.visibility = View.GONE
                    if (FeatureFlags.isFreeTextJobTitleEnabled()) {
                        // The zero-results message is not shown with this flag on.
                        binding.sdcCandidateZrpText.visibility = View.GONE
                    } else {
                        binding.sdcCandidateZrpText.visibility = View.VISIBLE
                        val template =
                            binding.sdcCandidateZrpText.resources.getText(R.string.sdc_job_title_zrp)
                        binding.sdcCandidateZrpText.text = TextUtils.expandTemplate(template, query)
                    }
                } else {
                    binding.sdcCandidateList.visibility = View.VISIBLE
                    binding.sdcCandidateZrpText.visibility = View.GONE
                }

                // Each row keeps its zero-based position and the query that produced it, so a
                // later click reports both to recordSelection.
                candidateAdapter.submitList(
                    list.withIndex().map { (index, item) ->
                        Candidate(
                            label = CandidateFactory.create(item),
                            data = JobTitleCandidateData(
                                query = query,
                                index = index,
                                suggestion = item.suggestion,
                                concepts = item.payload.concepts
                            )
                        )
                    }
                )
            }
            // A failure is only logged; the list and message keep whatever the last successful
            // response set.
            result.onError { error ->
                Logger.error("JobTitleOverlayDialog", "Autocomplete call failed: $error", throwable = error)
            }
        }
    }

    /**
     * Per-row data that a click needs: the query and position it came from, the suggestion text,
     * and its concepts.
     */
    private data class JobTitleCandidateData(
        val query: String,
        val index: Int,
        val suggestion: String,
        val concepts: List<Concept>,
    )

    /**
     * Sent as the fragment result under the "result" key; equality, hashing and toString cover all
     * three fields.
     */
    class Result(
        val jobTitle: String,
        val occupations: List<Occupation>,
        val goToNextPage: Boolean,
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes the title, the occupation count, each occupation, then the flag as 1 or 0;
         * createFromParcel must read them back in exactly this order.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(jobTitle)
            out.writeInt(occupations.size)
            occupations.forEach { it.writeToParcel(out, flags) }
            out.writeInt(if (goToNextPage) 1 else 0)
        }

        internal class ResultCreator : Parcelable.Creator<Result> {
            override fun createFromParcel(parcel: Parcel): Result {
                // The title is never null when written, so the non-null assertion holds for
                // parcels written by writeToParcel.
                return Result(
                    jobTitle = parcel.readString()!!,
                    occupations = ArrayList<Occupation>().also { list ->
                        repeat(parcel.readInt()) {
                            list.add(Occupation.CREATOR.createFromParcel(parcel))
                        }
                    },
                    goToNextPage = parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<Result?> {
                // Returns an array of the requested size with every slot null.
                return arrayOfNulls(size)
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Result) return false

            if (jobTitle != other.jobTitle) return false
            if (occupations != other.occupations) return false
            if (goToNextPage != other.goToNextPage) return false

            return true
        }

        override fun hashCode(): Int {
            // Combines the three fields with the usual multiplier 31, consistent with equals.
            var result = jobTitle.hashCode()
            result = 31 * result + occupations.hashCode()
            result = 31 * result + (if (goToNextPage) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "Result(jobTitle=$jobTitle, occupations=$occupations, goToNextPage=$goToNextPage)"
        }

        companion object {
            @JvmField val CREATOR: Parcelable.Creator<Result> = ResultCreator()
        }
    }

    companion object {
        fun newInstance(requestKey: String, initialValue: String?): JobTitleOverlayDialog {
            val dialog = JobTitleOverlayDialog()
            // The request key and the possibly null initial value travel in the arguments bundle,
            // so they survive re-creation of the fragment.
            dialog.arguments = bundleOf("requestKey" to requestKey, "initialValue" to initialValue)
            return dialog
        }
    }
}
