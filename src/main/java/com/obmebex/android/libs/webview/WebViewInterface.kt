/*
 * Exposes two methods the page's JavaScript can call with JSON strings; each decodes its string
 * with a Moshi adapter created once per instance and passes the result to the controller.
 */
package com.obmebex.android.libs.webview

import android.webkit.JavascriptInterface
import androidx.annotation.Keep
import com.obmebex.android.applyeverywhere.controller.ApplyEverywhereController
import com.obmebex.android.applyeverywhere.v1.models.LogEntry
import com.obmebex.android.applyeverywhere.v1.models.SuggestionRequest
import com.obmebex.android.applyeverywhere.v1.webview.parseJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * JavaScript bridge that parses JSON sent from the web page and hands the result to the controller.
 */
class WebViewInterface(private val applyEverywhereController: ApplyEverywhereController) {

    /**
     * KotlinJsonAdapterFactory builds adapters by reflection, honoring Kotlin constructor defaults
     * and nullability.
     */
    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    private val suggestionRequestAdapter = moshi.adapter(SuggestionRequest::class.java)
    private val logEntryAdapter = moshi.adapter(LogEntry::class.java)

    @Keep
    @JavascriptInterface
    fun offerSuggestionForField(suggestionRequest: String) {
        // Decoded straight with the adapter, unlike recordLogEntry, which goes through parseJson;
        // Moshi's fromJson yields null for a JSON null.
        applyEverywhereController.offerSuggestion(suggestionRequestAdapter.fromJson(suggestionRequest))
    }

    @Keep
    @JavascriptInterface
    fun recordLogEntry(logEntry: String){
        applyEverywhereController.recordLogEntry(parseJson(logEntryAdapter, logEntry))
    }
}
