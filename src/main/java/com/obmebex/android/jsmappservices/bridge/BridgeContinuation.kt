package com.obmebex.android.jsmappservices.bridge

/** The answer to one bridge command; the first call of [resolve] or [reject] wins. */
class BridgeContinuation internal constructor(private val dispatcher: BridgeDispatcher, private val id: String) {
    /**
     * Guarded by answer's lock, since resolve and reject may come from any thread.
     */
    private var done = false

    /** [resultJson]: a JSON value, or null for none. */
    fun resolve(resultJson: String?) = answer(resultJson ?: "null", "null")

    /**
     * The error reaches the page as a JSON string, e.g. bad becomes "bad".
     */
    fun reject(error: String) = answer("null", BridgeDispatcher.quote(error))

    @Synchronized
    private fun answer(result: String, error: String) {
        if (done) return
        done = true
        dispatcher.answer(id, result, error)
    }
}
