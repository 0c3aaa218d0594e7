package com.obmebex.android.jsmappservices.fcm

import android.content.Context
import com.obmebex.android.jobsearch.BuildConfig
import com.obmebex.android.jobsearch.IndeedLogger
import com.obmebex.android.jobsearch.ServerConfig
import com.obmebex.android.jobsearch.backend.api.jsna.JsnaRetrofitApiResolver
import com.obmebex.android.jobsearch.backend.tasks.PushRegistrationPayload
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Keeps the device's push (FCM) token and associates it with the device on the app's JSNA API
 * (`/api/device-association/v1` on the API server, [ServerConfig]). A token equal to the one last sent is sent again only when forced.
 */
class IndeedFCMManager {

    /** The token last handed to [updateDeviceToken], or null. */
    fun getDeviceToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    /** Whether the server accepted the current token. */
    fun isDeviceTokenRegistered(context: Context): Boolean = prefs(context).getBoolean(KEY_REGISTERED, false)

    /** Stores [token] and sends it to the server in the background; the future tells whether the server accepted it. */
    fun updateDeviceToken(context: Context, token: String, forceUpdate: Boolean): Future<Boolean>? {
        // Skipped only when the token is unchanged and already accepted. A stored but unaccepted
        // token is sent again. null means nothing was sent.
        if (!forceUpdate && token == getDeviceToken(context) && isDeviceTokenRegistered(context)) return null
        // Marked unregistered before sending, so a send that never finishes leaves the token to be
        // sent again.
        prefs(context).edit().putString(KEY_TOKEN, token).putBoolean(KEY_REGISTERED, false).apply()
        val payload = PushRegistrationPayload(
            credentialType = "FCM",
            devicePlatform = "ANDROID",
            indeedApp = context.packageName,
            pushToken = token,
            clientVersion = BuildConfig.VERSION_NAME,
        )
        // Built on the calling thread, before the background task starts.
        val resolver = resolver(context)
        // One shared single-thread executor, so sends run one at a time in call order.
        return executor.submit<Boolean> {
            val success = try {
                // A missing body or success flag counts as failure.
                resolver.postDeviceId(payload).execute().body()?.success == true
            } catch (e: Exception) {
                IndeedLogger.error(TAG, "Failed to send the device token", e)
                false
            }
            // Recorded only if no newer token was stored meanwhile, so a late answer never marks a
            // newer token registered.
            if (token == getDeviceToken(context)) prefs(context).edit().putBoolean(KEY_REGISTERED, success).apply()
            success
        }
    }

    private fun resolver(context: Context): JsnaRetrofitApiResolver =
        ServerConfig(context).retrofit(converter = json.asConverterFactory("application/json".toMediaType())).create(JsnaRetrofitApiResolver::class.java)

    /**
     * Private preferences. The key names must stay stable or the stored token and flag are lost.
     */
    private fun prefs(context: Context) = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val TAG = "IndeedFCMManager"
        private const val PREFERENCES_NAME = "com.obmebex.android.jobsearch.FCM"
        private const val KEY_TOKEN = "deviceToken"
        private const val KEY_REGISTERED = "deviceTokenRegistered"
        private val json = Json { ignoreUnknownKeys = true }
        private val executor = Executors.newSingleThreadExecutor()
    }
}
