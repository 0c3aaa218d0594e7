package autocomplete

import com.misanor.autocompleteclient.jsonmodels.WhatSuggestion
import com.misanor.autocompleteclient.jsonmodels.WhereSuggestion

/** One row of an autocomplete list: the text shown ([label]) and what a pick of it hands back ([data]). */
data class Candidate<T>(val label: CharSequence, val data: T)

/** The shown text of a job-title suggestion. */
object CandidateFactory {
    /**
     * The label is the suggestion text as is. Location rows use their title instead.
     */
    fun create(item: WhatSuggestion): CharSequence = item.suggestion
}

/** The shown text of a location suggestion. */
fun candidateLabel(suggestion: WhereSuggestion): CharSequence = suggestion.title
