/*
 * Builds one JSON object from an event and its context fields, then posts it to the event-log path
 * of the base URL on a shared background thread. Callers get a Future holding the HTTP status, or
 * -1 when the request failed.
 */
package com.obmebex.android.jobsearch.eventlog

import com.misanor.eventlogger.slog.SlogEvent
import com.obmebex.android.jobsearch.IndeedLogger
import com.obmebex.android.jobsearch.util.IndeedUrls
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONObject

/**
 * Sends the app's slog events to the event-log endpoint on the home-page domain, one JSON object a POST,
 * on a background thread. The future gives the HTTP status, or -1 when the request failed.
 */
open class EventLogSender {

    open fun send(event: SlogEvent, contextFields: Map<String, String>): Future<Int> {
        val json = JSONObject().put("type", event.type).put("time", System.currentTimeMillis())
        // Context fields go in before event fields, so on a shared key the event's value wins.
        // Either set can also replace "type" or "time".
        contextFields.forEach { (k, v) -> json.put(k, v) }
        event.fields.forEach { (k, v) -> json.put(k, v) }
        val url = IndeedUrls.baseUrl() + "/" + PATH
        // The request runs on the one thread shared by every instance, so events are posted one at
        // a time in the order they were submitted.
        return executor.submit(Callable { post(url, json.toString()) })
    }

    private fun post(url: String, body: String): Int = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        // The status is read before disconnecting. Any exception, including a 10 s connect or read
        // timeout, is logged and returned as -1.
        connection.responseCode.also { connection.disconnect() }
    } catch (e: Exception) {
        IndeedLogger.warn(TAG, "Failed to send event to $url", e)
        -1
    }

    companion object {
        private const val TAG = "EventLogSender"
        const val PATH = "m/rpc/log/slog"
        private val executor = Executors.newSingleThreadExecutor()
    }
}
