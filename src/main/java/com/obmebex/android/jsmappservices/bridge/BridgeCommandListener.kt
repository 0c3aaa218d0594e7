package com.obmebex.android.jsmappservices.bridge

/**
 * BridgeDispatcher calls this only inside runOnUiThread, with a fresh continuation for each
 * command.
 */
interface BridgeCommandListener {
    /** Handles [command] on the main thread; answer the page through [continuation]. */
    fun onCommand(command: BridgeCommand, continuation: BridgeContinuation)
}
