package com.obmebex.android.libs.webview

import android.webkit.JavascriptInterface
import androidx.annotation.Keep
import com.obmebex.android.libs.ApplyEverywhereController
import com.obmebex.android.libs.models.LogEntry
import com.obmebex.android.libs.models.SuggestionRequest
import com.squareup.moshi.r

/**
 * JavaScript bridge that parses JSON sent from the web page and hands the result to the controller.
 */
class WebViewInterface(private val applyEverywhereController: ApplyEverywhereController) {

    private val moshi: r = r.b_2()
        .c(com.squareup.moshi.w.a.b_2())
        .d()
    /**
     * Adapters are built once per bridge and reused for every call from the page.
     */
    private val suggestionRequestAdapter = moshi.c(SuggestionRequest::class.java)
    private val logEntryAdapter = moshi.c(LogEntry::class.java)

    @Keep
    @JavascriptInterface
    fun offerSuggestionForField(suggestionRequest: String) {
        // The string is parsed directly by the adapter here, not through parseJson as
        // recordLogEntry does.
        applyEverywhereController.offerSuggestion(suggestionRequestAdapter.c(suggestionRequest))
    }

    @Keep
    @JavascriptInterface
    fun recordLogEntry(logEntry: String){
        applyEverywhereController.recordLogEntry(parseJson(logEntryAdapter, logEntry))
    }
}
