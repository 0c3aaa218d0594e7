/*
 * Turns a bridge command from the web page into a native action of MainActivity and answers the
 * page through the continuation, which is resolved when handled or rejected with the command's
 * name when unsupported.
 */
package com.obmebex.android.jobsearch.bridge

import com.obmebex.android.jobsearch.MainActivity
import com.obmebex.android.jsmappservices.bridge.BridgeCommand
import com.obmebex.android.jsmappservices.bridge.BridgeContinuation
import com.obmebex.android.jsmappservices.bridge.OpenEducationPageCommand

/** What the web shell does for each bridge command. */
object BridgeCommandHandler {
    @JvmStatic
    fun handle(activity: MainActivity, command: BridgeCommand, continuation: BridgeContinuation) {
        when (val c = command.command) {
            is OpenEducationPageCommand -> {
                activity.openEducationPage(c.data.source, c.data.url)
                // Resolved with no value as soon as openEducationPage returns.
                continuation.resolve(null)
            }
            else -> continuation.reject("Unsupported command: ${command.name}")
        }
    }
}
