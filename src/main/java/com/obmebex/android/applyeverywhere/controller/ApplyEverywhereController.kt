package com.obmebex.android.applyeverywhere.controller

import com.obmebex.android.applyeverywhere.v1.models.LogEntry
import com.obmebex.android.applyeverywhere.v1.models.SuggestionRequest

/** What an Apply Everywhere (v1) page asks of the app through its JavaScript bridge; null for JSON that did not parse. */
interface ApplyEverywhereController {
    /**
     * Both methods take nullable values, so an implementation must accept null without failing.
     */
    fun offerSuggestion(suggestionRequest: SuggestionRequest?)

    fun recordLogEntry(logEntry: LogEntry?)
}
