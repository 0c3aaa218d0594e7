package com.obmebex.android.jsmappservices.bridge

/** One message from the page: its [id] (to answer it), the command's [name] and the decoded [command]. */
class BridgeCommand(val id: String, val name: String, val command: Command) {
    /**
     * Includes the command's own toString.
     */
    override fun toString(): String = "BridgeCommand(id=$id, name=$name, command=$command)"
}
