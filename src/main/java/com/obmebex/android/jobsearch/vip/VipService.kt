package com.obmebex.android.jobsearch.vip

import android.content.Context
import android.net.Uri
import com.obmebex.android.jobsearch.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import network.HttpClientProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.koin.core.context.GlobalContext
import com.obmebex.android.jobsearch.IndeedLogger as Logger

/**
 * The virtual-interview backend on the app's API server ([ServerConfig.getBaseUrl]), keyed by the
 * participant id: the staging-room link, the video room and its access token, the chat token, issue
 * reports, "call me" requests, survey answers and the deletion of the participant. A failed call
 * gives null (logged), so the screens show their retry/error states.
 */
class VipService(context: Context = GlobalContext.get().get()) {
    private val serverConfig = ServerConfig(context)

    /**
     * Uri.encode keeps a "/" or space in the id from changing the path; for example, "a b" becomes
     * "a%20b". With an empty what, the URL ends at the participant itself, which is what
     * deleteParticipant uses.
     */
    private fun url(participantId: String, what: String = ""): String =
        serverConfig.getBaseUrl() + "/api/vip/participants/" + Uri.encode(participantId) + (if (what.isEmpty()) "" else "/$what")

    /**
     * optString gives "" when the key is missing, so a successful reply without a url yields ""
     * rather than null.
     */
    suspend fun stagingRoomUrl(participantId: String): String? = get(url(participantId, "staging-room"))?.optString("url")

    /** The participant's video room: its name and the page that follows the interview ("" for what it lacks). */
    suspend fun room(participantId: String): Pair<String, String>? =
        get(url(participantId, "room"))?.let { it.optString("roomName") to it.optString("nextUrl") }

    /**
     * This fetches the whole room on each call and drops nextUrl.
     */
    suspend fun roomName(participantId: String): String? = room(participantId)?.first

    suspend fun videoToken(participantId: String): String? = get(url(participantId, "video-token"))?.optString("token")

    /** The chat token and the unique name of the interview's conversation. */
    suspend fun chatToken(participantId: String): Pair<String, String>? =
        get(url(participantId, "chat-token"))?.let { it.optString("token") to it.optString("conversation") }

    /** identity -> display name of the chat's participants. */
    suspend fun chatParticipants(participantId: String): Map<String, String>? =
        get(url(participantId, "chat-participants"))?.optJSONArray("participants")?.let { list ->
            (0 until list.length()).map { list.getJSONObject(it) }.associate { it.optString("identity") to it.optString("name") }
        }

    suspend fun submitReport(participantId: String, text: String, roomUrl: String?): Boolean =
        send("POST", url(participantId, "report"), JSONObject().put("text", text).put("roomUrl", roomUrl.orEmpty())) != null

    suspend fun requestCallback(participantId: String): Boolean = send("POST", url(participantId, "callback"), JSONObject()) != null

    suspend fun submitSurvey(survey: JSONObject): Boolean =
        send("POST", serverConfig.getBaseUrl() + "/api/vip/survey", survey) != null

    /** Deletes the participant; [survey] (the answers given on closing) goes along. */
    suspend fun deleteParticipant(participantId: String, survey: JSONObject): Boolean =
        send("DELETE", url(participantId), survey) != null

    private suspend fun get(url: String): JSONObject? = call(Request.Builder().url(url).get().build())

    // Posting is not cancelled with the screen that asked for it: the answer must still arrive.
    private suspend fun send(method: String, url: String, body: JSONObject): JSONObject? = withContext(NonCancellable) {
        // The JSON body is sent even for DELETE.
        call(Request.Builder().url(url).method(method, body.toString().toRequestBody(JSON)).build())
    }

    /**
     * execute blocks, so it runs on the IO dispatcher.
     */
    private suspend fun call(request: Request): JSONObject? = withContext(Dispatchers.IO) {
        try {
            HttpClientProvider.okHttpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    Logger.error(TAG, "${request.method} ${request.url} failed: ${response.code}")
                    null
                } else {
                    // A blank successful body becomes an empty object, so a send still counts as
                    // success. A body that is not JSON throws and is caught below, which gives
                    // null.
                    if (body.isBlank()) JSONObject() else JSONObject(body)
                }
            }
        } catch (e: Exception) {
            Logger.error(TAG, "${request.method} ${request.url} failed", e)
            null
        }
    }

    private companion object {
        const val TAG = "vip-backend"
        val JSON = "application/json".toMediaType()
    }
}
