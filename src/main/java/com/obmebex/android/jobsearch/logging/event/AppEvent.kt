package com.obmebex.android.jobsearch.logging.event

import android.content.Context
import com.obmebex.android.jobsearch.log.RpcLogMessage
import java.util.concurrent.Future
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** An app event with its params, sent to the RPC log of its type; a null param is sent empty. */
class AppEvent(private val type: AppEventType) : KoinComponent {
    /**
     * A linked map keeps the parameters in the order they were first added. Adding a key again
     * replaces its value in place.
     */
    private val params = LinkedHashMap<String, String>()

    fun addParam(key: String, value: String?): AppEvent = apply { params[key] = value ?: "" }

    fun send(): Future<Int> {
        // The Context comes from Koin, so Koin must be started before send is called.
        val message = RpcLogMessage.Builder(get<Context>(), type.rpcType)
        params.forEach { (key, value) -> message.parameter(key, value) }
        return message.send()
    }
}
