// Stands in for the maker's event-logger library (com.misanor.eventlogger): the names its callers give
// the builder of an interaction event. The builder handed to their blocks is an InteractionEventBuilder,
// which is also an InteractionEvent.Builder and a SlogEvent.Builder.
package com.misanor.eventlogger.slog

class InteractionEvent private constructor() {
    open class Builder internal constructor(type: String) : SlogEvent.Builder(type)
    class InteractionEventBuilder internal constructor(type: String) : Builder(type)
}
