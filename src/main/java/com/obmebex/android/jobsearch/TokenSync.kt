package com.obmebex.android.jobsearch

import android.os.Handler
import android.os.Looper
import com.obmebex.android.jobsearch.config.SessionTimer
import com.obmebex.android.jobsearch.util.IndeedUrls
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Sends the signed-in session token to the site's token service (`POST <site>/rpc/session/sync`), so
 * that the app's native requests share the web session. Without a token there is nothing to send.
 */
object TokenSync {
    const val PATH = "/rpc/session/sync"
    /**
     * This is the last token the service answered with HTTP 200. A failed send leaves it as it
     * was, so the next unforced call tries again.
     */
    private var lastSynced: String? = null

    /** [force] sends the token even if this same token was sent before; [done] runs on the main thread. */
    fun sync(force: Boolean, accountId: String?, token: String?, expiry: Long, done: () -> Unit) {
        // In this path [done] runs at once on the caller's thread, not posted to the main thread.
        if (token == null || (!force && token == lastSynced)) {
            done()
            return
        }
        val url = IndeedUrls.baseUrl() + PATH
        // A missing account id is sent as an empty string.
        val body = JSONObject().put("accountId", accountId ?: "").put("token", token).put("expiry", expiry).toString()
        thread(name = "token-sync") {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // Set only on HTTP 200. The recorded time makes the next sync due one hour
                    // later.
                    synchronized(this) { lastSynced = token }
                    SessionTimer.recordSync(System.currentTimeMillis())
                } else {
                    IndeedLogger.warn("Indeed/TokenSync", "Token sync answered ${connection.responseCode}")
                }
                connection.disconnect()
            } catch (e: Exception) {
                IndeedLogger.warn("Indeed/TokenSync", "Token sync failed", e)
            }
            // Runs after success, an error status and an exception alike.
            Handler(Looper.getMainLooper()).post(done)
        }
    }
}
