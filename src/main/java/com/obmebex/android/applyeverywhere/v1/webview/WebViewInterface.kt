package com.obmebex.android.applyeverywhere.v1.webview

import android.webkit.JavascriptInterface
import androidx.annotation.Keep
import com.obmebex.android.applyeverywhere.controller.ApplyEverywhereController
import com.obmebex.android.applyeverywhere.v1.models.LogEntry
import com.obmebex.android.applyeverywhere.v1.models.SuggestionRequest
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * Bridge between javascript running in the Apply Everywhere WebView and the [ApplyEverywhereController]
 *
 * Methods marked with @JavascriptInterface and @Keep are called by javascript
 */
class WebViewInterface(private val applyEverywhereController: ApplyEverywhereController) {

    /**
     * KotlinJsonAdapterFactory lets Moshi build adapters for Kotlin classes by reflection. Both
     * adapters are built once and reused for every call.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val suggestionRequestAdapter = moshi.adapter(SuggestionRequest::class.java)
    private val logEntryAdapter = moshi.adapter(LogEntry::class.java)

    /**
     * JavascriptInterface methods run on a WebView background thread, not the main thread.
     */
    @JavascriptInterface
    @Keep  // Keep annotation is here to prevent optimizer from removing the public methods which ARE used via javascript
    fun offerSuggestionForField(suggestionRequest: String) {
        // fromJson returns null for a JSON null literal and throws on malformed text.
        applyEverywhereController.offerSuggestion(suggestionRequestAdapter.fromJson(suggestionRequest))
    }

    @JavascriptInterface
    @Keep
    fun recordLogEntry(logEntry: String) {
        applyEverywhereController.recordLogEntry(parseJson(logEntryAdapter, logEntry))
    }
}
