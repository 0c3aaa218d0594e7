/*
 * Builds slog events of four fixed types, all through one private builder. That builder puts the
 * page as "screen" and the element as "element", then runs the caller's block to add more fields.
 * EventTracker hands a finished event to an EventContext, such as NavMenuStore, for logging.
 */
package events

import analytics.EventContext
import com.misanor.eventlogger.slog.SlogEvent

/** Builds the slog events of a page's interactions ([pageName], the element [interactionId]) with the caller's fields. */
class EventFactory {
    /**
     * A screen view has no element, so null is put for "element".
     */
    fun impressionScreenView(pageName: String, block: SlogEvent.Builder.() -> Unit): SlogEvent =
        event("impression.screenView", pageName, null, block)

    fun interactionTapButton(pageName: String, interactionId: String, block: SlogEvent.Builder.() -> Unit): SlogEvent =
        event("interaction.tapButton", pageName, interactionId, block)

    fun interactionDismiss(pageName: String, interactionId: String, block: SlogEvent.Builder.() -> Unit): SlogEvent =
        event("interaction.dismiss", pageName, interactionId, block)

    fun interactionZoomStartEvent(pageName: String, interactionId: String, block: SlogEvent.Builder.() -> Unit): SlogEvent =
        event("interaction.zoomStart", pageName, interactionId, block)

    /**
     * The caller's block runs last, after "screen" and "element" are already set on the builder.
     */
    private fun event(type: String, pageName: String, interactionId: String?, block: SlogEvent.Builder.() -> Unit) =
        SlogEvent.Builder(type).apply {
            put("screen", pageName)
            put("element", interactionId)
            block()
        }.build()
}

/** Logs an interaction event through the app's event log. */
object EventTracker {
    fun track(analytics: EventContext, interaction: SlogEvent) {
        // Logging goes through the given context, so the source of that context travels with the
        // event.
        analytics.log(interaction)
    }
}
