package com.obmebex.android.applyeverywhere.v2

import com.obmebex.android.applyeverywhere.v2.models.CategoryToBeFilled
import com.obmebex.android.applyeverywhere.v2.models.NodeAttributes

/** What an Apply Everywhere (v2) page asks of the app's native UI through [WebViewInterface]. */
interface AeController {
    val submitState: SubmitState

    fun showLoader()
    fun stopLoader()
    fun showOnBoardingTrigger()
    fun finishSubmit()
    fun setFillingComplete(complete: Boolean)
    fun showSuggestions(showNotSureButton: Boolean, mappedField: String?, mappedFieldHTMLIdentifiers: List<String>?)
    fun hideSuggestions()
    fun showAutoFillCategoryList(categoryToBeFilled: CategoryToBeFilled)

    /** The logger of the application in progress, null before one is created. */
    fun getEventLogger(): AeEventLogger?
}

/** Whether the page's application form is being submitted. */
class SubmitState {
    /**
     * Volatile, so a write from one thread is seen at once by readers on other threads without
     * further locking.
     */
    @Volatile
    var isSubmitting = false
}

/** Records the page's events for the application in progress. */
interface AeEventLogger {
    fun recordSubmit(map: Map<String, Any>)
    fun recordMouseDown(nodeAttributes: NodeAttributes)
    fun recordLogEntry(map: Map<String, Any>)
    fun recordLogEntryImmediately(map: Map<String, Any>)
}
