/*
 * Builds analytics SlogEvents for one page and returns them unsent. Each event gets userfacingpage
 * and actionPage first, then its own string fields in argument order, then any typed values its
 * block puts. Several methods are aliases that build the same event type as another method.
 */
package tracking

import com.misanor.eventlogger.slog.SlogEvent

/**
 * The analytics events of one page of the app ([userfacingpage], version [actionPage]): impressions,
 * clicks, finished text input and result counts of its controls.
 */
class EventTracker(private val userfacingpage: String, private val actionPage: String) {

    /**
     * hasData and jobTitle are put as booleans through the block, after location and control.
     */
    fun impression(location: String, control: String, hasData: Boolean, jobTitle: Boolean): SlogEvent =
        event("impression", "location" to location, "control" to control) { put("hasData", hasData); put("jobTitle", jobTitle) }

    fun pageView(location: String): SlogEvent = event("pageView", "location" to location)

    fun click(control: String, action: String): SlogEvent = event("click", "control" to control, "action" to action)

    /**
     * Builds the same event as click, with type "click".
     */
    fun interactionClick(control: String, action: String): SlogEvent = click(control, action)

    fun interactionTextInputComplete(control: String, action: String, block: SlogEvent.Builder.() -> Unit): SlogEvent =
        event("interaction.textInputComplete", "control" to control, "action" to action, block = block)

    fun resultCount(control: String, action: String, resultCount: Int): SlogEvent =
        event("resultCount", "control" to control, "action" to action) { put("resultCount", resultCount) }

    /**
     * Builds the same event as resultCount, with type "resultCount".
     */
    fun autocompleteResults(control: String, action: String, resultCount: Int): SlogEvent = resultCount(control, action, resultCount)

    /**
     * The vararg pairs are put in order, and the block runs last, after all the string fields.
     */
    private fun event(type: String, vararg fields: Pair<String, String>, block: SlogEvent.Builder.() -> Unit = {}): SlogEvent =
        SlogEvent.Builder(type).apply {
            put("userfacingpage", userfacingpage)
            put("actionPage", actionPage)
            fields.forEach { (k, v) -> put(k, v) }
            block()
        }.build()
}
