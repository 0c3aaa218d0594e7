// Stands in for the maker's event-logger library (com.misanor.eventlogger): the factory of slog events
// (page views and actions, screen impressions, button and option taps). InteractionLogger and
// SlogEventFactory are the names other callers give it.
package com.misanor.eventlogger.slog

class SlogEventLogger {
    fun pageViewEvent(page: String): SlogEvent = event("pageView", mapOf("page" to page)) {}

    fun actionEvent(page: String, action: String): SlogEvent = event("action", mapOf("page" to page, "action" to action)) {}

    fun impressionScreenView(screen: String, block: InteractionEvent.InteractionEventBuilder.() -> Unit = {}): SlogEvent =
        event("impression.screenView", mapOf("screen" to screen), block)

    fun interactionTapButton(screen: String, element: String, block: InteractionEvent.InteractionEventBuilder.() -> Unit = {}): SlogEvent =
        event("interaction.tapButton", mapOf("screen" to screen, "element" to element), block)

    fun interactionTapOption(screen: String, element: String, block: InteractionEvent.InteractionEventBuilder.() -> Unit = {}): SlogEvent =
        event("interaction.tapOption", mapOf("screen" to screen, "element" to element), block)

    private fun event(type: String, fields: Map<String, String>, block: InteractionEvent.InteractionEventBuilder.() -> Unit): SlogEvent {
        val builder = InteractionEvent.InteractionEventBuilder(type)
        fields.forEach { (k, v) -> builder.put(k, v) }
        builder.block()
        return builder.build()
    }
}

typealias InteractionLogger = SlogEventLogger
typealias SlogEventFactory = SlogEventLogger
