// Stands in for the maker's event-logger library (com.misanor.eventlogger, structured "slog" events),
// which is not served: the event and builder types the app's code calls.
package com.misanor.eventlogger.slog

/** One structured log event: its type and its fields (page or screen, element, and the caller's params). */
open class SlogEvent(val type: String, val fields: Map<String, String>) {

    /** Collects an event's fields. The callers add fields under four names; all do the same. Null values are left out. */
    open class Builder(private val type: String) {
        private val fields = LinkedHashMap<String, String>()

        fun put(key: String, value: Any?): Builder = apply { if (value != null) fields[key] = value.toString() }
        fun addParam(key: String, value: Any?): Builder = put(key, value)
        fun addParameter(key: String, value: Any?): Builder = put(key, value)
        fun addProperty(key: String, value: Any?): Builder = put(key, value)
        fun putBoolean(key: String, value: Boolean): Builder = put(key, value)

        fun build(): SlogEvent = SlogEvent(type, LinkedHashMap(fields))
    }

    override fun toString(): String = "$type$fields"
}
