package com.obmebex.android.jobsearch.logging.event

import com.obmebex.android.jobsearch.log.RpcLogMessage

/** The app events, each sent as the RPC log message of its type. */
enum class AppEventType(val rpcType: RpcLogMessage.Type) {
    /**
     * Each entry names the RpcLogMessage type its events are sent as.
     */
    MESSAGE_DISMISSED(RpcLogMessage.Type.MESSAGE_DISMISSED),
}
