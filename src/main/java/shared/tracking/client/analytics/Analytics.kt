package shared.tracking.client.analytics

import analytics.EventContext
import com.misanor.eventlogger.slog.SlogEvent
import java.util.concurrent.Future

/** The app's analytics events: a named event with string properties, logged through the app's event context. */
class Analytics(private val eventContext: EventContext) {
    fun track(event: String, block: MutableMap<String, String>.() -> Unit = {}): Future<Int> {
        // Keeps properties in the order the block puts them, so they reach the builder after
        // "event" in that order.
        val properties = LinkedHashMap<String, String>().apply(block)
        val builder = SlogEvent.Builder("analytics").put("event", event)
        properties.forEach { (key, value) -> builder.put(key, value) }
        // Returns the logger's Future without waiting on it.
        return eventContext.log(builder.build())
    }
}
