/*
 * Connects JavaScript in a WebView to the native AeController. Page script calls the public
 * methods, which are exposed through @JavascriptInterface and marked @Keep. Script passes JSON
 * strings, which are parsed by Moshi adapters built once and shared by all calls. The parsed model
 * objects or string-keyed maps then go to the controller or to its event logger. Every method
 * except onMouseDown hands its work to GlobalScope.launch, so calls from the page may finish in
 * any order.
 */
package com.obmebex.android.applyeverywhere.v2

import android.webkit.JavascriptInterface
import androidx.annotation.Keep
import com.obmebex.android.applyeverywhere.v2.models.CategoryToBeFilled
import com.obmebex.android.applyeverywhere.v2.models.NodeAttributes
import com.obmebex.android.applyeverywhere.v2.models.SuggestionInfo
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class WebViewInterface(
    private val aeController: AeController,
) {

    /**
     * KotlinJsonAdapterFactory lets Moshi decode Kotlin classes by reflection.
     */
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private val suggestionInfoAdapter =
        moshi.adapter(SuggestionInfo::class.java)

    /**
     * Decodes arbitrary JSON objects for the logger, with values as Moshi's generic types, for
     * example every number as a Double.
     */
    private val mapAdapter =
        moshi.adapter<Map<String, Any>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java));

    private val nodeAttributesAdapter =
        moshi.adapter(NodeAttributes::class.java)

    private val categoryToBeFilledAdapter =
        moshi.adapter(CategoryToBeFilled::class.java)

    @Suppress("unused")
    @Keep
    @JavascriptInterface
    fun showLoader() {
        // With no dispatcher given, launch runs on Dispatchers.Default rather than the main
        // thread.
        GlobalScope.launch() {
            aeController.showLoader()
        }
    }

    @Suppress("unused")
    @Keep
    @JavascriptInterface
    fun stopLoader() {
        GlobalScope.launch() {
            aeController.stopLoader()
        }
    }

    @Suppress("unused")
    @Keep
    @JavascriptInterface
    fun showOnBoardingTrigger() {
        // Dispatchers.Main is used here, likely for UI work, since bridge methods are not invoked
        // on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
           aeController.showOnBoardingTrigger()
        }
    }

    @Suppress("unused")
    @Keep
    @JavascriptInterface
    fun onSubmitButtonClick(event: String) {
        GlobalScope.launch() {
            // The flag and finishSubmit do not depend on the payload; only the submit record is
            // skipped when parsing yields null.
            val map = mapAdapter.fromJsonOrNull(event)
            aeController.submitState.isSubmitting = true
            aeController.finishSubmit()
            map?.let {
                aeController.getEventLogger()?.recordSubmit(map = map)
            }
        }
    }

    @Suppress("unused")
    @Keep
    @JavascriptInterface
    fun onMouseDown(nodeAttributes: String) {
        // This call runs directly on the bridge thread that invoked it, with no coroutine.
        val attributes = nodeAttributesAdapter.fromJsonOrNull(nodeAttributes)
        attributes?.let {
            aeController.getEventLogger()?.recordMouseDown(nodeAttributes = attributes)
        }
    }

    @Suppress("unused")
    @Keep
    @JavascriptInterface
    fun setFillingComplete() {
        GlobalScope.launch(Dispatchers.Main) {
            aeController.setFillingComplete(false)
        }
    }

    @Suppress("unused")
    @Keep
    @JavascriptInterface
    fun recordLogEntry(event: String) {
        GlobalScope.launch() {
            val eventEntries = mapAdapter.fromJsonOrNull(event)
            eventEntries?.let {
                    aeController.getEventLogger()?.recordLogEntry(map = eventEntries)
                }
        }
    }

    @Suppress("unused")
    @Keep
    @JavascriptInterface
    fun recordLogEntryImmediately(event: String) {
        GlobalScope.launch() {
            val eventEntries = mapAdapter.fromJsonOrNull(event)
            eventEntries?.let {
                aeController.getEventLogger()?.recordLogEntryImmediately(map = eventEntries)
            }
        }
    }

    @Suppress("unused")
    @Keep
    @JavascriptInterface
    fun showSuggestions(suggestionInfoStr: String) {
        GlobalScope.launch(Dispatchers.Main) {
            val suggestionInfo = suggestionInfoAdapter.fromJsonOrNull(suggestionInfoStr)
            // The controller is called even when parsing yields null. For example, a null result
            // or a missing supported value makes showNotSureButton false and passes null for both
            // mapped fields.
            aeController.showSuggestions(
                showNotSureButton = suggestionInfo?.supported == true,
                mappedField = suggestionInfo?.mappedField,
                mappedFieldHTMLIdentifiers = suggestionInfo?.mappedFieldHTMLIdentifiers
            )
        }
    }

    @Suppress("unused")
    @Keep
    @JavascriptInterface
    fun hideSuggestions(payload: String) {
        GlobalScope.launch(Dispatchers.Main) {
            aeController.hideSuggestions()
        }
    }

    @Suppress("unused")
    @Keep
    @JavascriptInterface
    fun showAutoFillCategoryList(categoryToBeFilled: String) {
        GlobalScope.launch {
            // When parsing yields null, the category list is not shown.
            val filled = categoryToBeFilledAdapter.fromJsonOrNull(categoryToBeFilled)
            filled?.let {
                aeController.showAutoFillCategoryList(categoryToBeFilled = it)
            }
        }
    }
}
