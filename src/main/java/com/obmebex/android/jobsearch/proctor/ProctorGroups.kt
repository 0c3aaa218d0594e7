package com.obmebex.android.jobsearch.proctor

import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import com.galnenor.loader.api.InitServiceApiResolver
import com.galnenor.loader.backend.InitProctorGroupsPayload
import com.galnenor.loader.backend.InitProctorGroupsPayload.ProctorSpecification
import com.galnenor.loader.backend.InitProctorGroupsPayload.ProctorSpecification.TestSpec
import com.galnenor.loader.backend.ProctorGroupsResult
import com.obmebex.android.jobsearch.BuildConfig
import com.obmebex.android.jobsearch.HomepagePrefs
import com.obmebex.android.jobsearch.IndeedLogger
import com.obmebex.android.jobsearch.JobSearchApplication
import com.obmebex.android.jobsearch.ServerConfig
import com.obmebex.android.jobsearch.util.ProctorResultJsonUtils
import com.obmebex.proctor.common.ProctorResult
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.IOException
import java.util.Locale

/**
 * The app's Proctor A/B groups. The init service on the API server ([ServerConfig]) gives them at start-up
 * ([startUp]), again once their update interval has passed ([update]) and when groups are forced
 * ([force]). The last answer is kept as the legacy result JSON and read back with
 * [ProctorResultJsonUtils], so the groups hold between runs and without network.
 */
object ProctorGroups : KoinComponent {
    private const val TAG = "Indeed/ProctorGroups"
    private const val PREFS = "proctorGroups"
    private const val KEY_RESULT = "legacyProctorResult"
    private const val KEY_FORCED = "forcedGroups"
    private const val KEY_CTK = "ctk"
    private const val KEY_NEXT_UPDATE = "nextUpdate"
    private const val PLATFORM = "android"
    private const val SILENT_AUTH = "droidsilentauth"

    /**
     * Read through Koin on every use, so Koin must be started before any preference is read or
     * written.
     */
    private val prefs get() = get<Context>().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    /**
     * SupervisorJob: a failed load does not cancel the scope for later loads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held for the whole load, so only one request runs at a time. update also skips while it is
     * held.
     */
    private val loading = Mutex()

    /** The last stored answer and its parsed result, so it is parsed once. */
    @Volatile
    private var parsed: Pair<String, ProctorResult>? = null

    /** The groups in force: the init service's last answer, [ProctorResult.EMPTY] before the first. */
    @JvmStatic
    val result: ProctorResult
        get() = prefs.getString(KEY_RESULT, null)?.let { legacy ->
            parsed?.takeIf { it.first == legacy }?.second ?: parse(legacy).also { parsed = legacy to it }
        } ?: ProctorResult.EMPTY

    /** The forced groups as the init service takes them (test name and bucket value, e.g. "droidhomeicontst1,other0"); "" for none. */
    @JvmStatic
    val forcedGroups: String get() = prefs.getString(KEY_FORCED, "")!!

    /** Whether the silent sign-in test puts this device in its test bucket. */
    @JvmStatic
    fun isSilentAuthEnabled(): Boolean = result.buckets[SILENT_AUTH]?.value == 1

    /** The start-up step: the groups and the CTK from the init service's start-up call; the failure, or null. */
    suspend fun startUp(): Exception? = load(startUp = true)

    /** Asks again once the update interval has passed; cheap enough for the web view's every resource. */
    fun update() {
        // With no stored time the default 0 is used, so the first update runs at once. The check
        // is made without the lock, so two calls may both pass; their loads then run one after the
        // other.
        if (!loading.isLocked && System.currentTimeMillis() >= prefs.getLong(KEY_NEXT_UPDATE, 0L)) {
            scope.launch { load(startUp = false) }
        }
    }

    /** Forces groups ("" resets them) and asks the init service for the groups that gives. */
    fun force(groups: String) {
        // Stored before the load, so the request carries the new forced groups. The result only
        // changes if the load succeeds.
        prefs.edit().putString(KEY_FORCED, groups).apply()
        scope.launch { load(startUp = false) }
    }

    /**
     * Any Exception is logged and returned, not thrown. The stored groups, CTK and next update
     * time then stay as they were.
     */
    private suspend fun load(startUp: Boolean): Exception? = loading.withLock {
        try {
            val context = get<Context>()
            val serverConfig = ServerConfig(context)
            val api = serverConfig.retrofit(converter = MoshiConverterFactory.create(moshi)).create(InitServiceApiResolver::class.java)
            val language = Locale.getDefault().language
            val country = HomepagePrefs(context).getCountryCode()
            // Empty until a successful answer stores one.
            val ctk = prefs.getString(KEY_CTK, "")!!
            val deviceId = JobSearchApplication.appId
            // All cookies for the API base URL, as one header value, or "" when there are none.
            val cookie = CookieManager.getInstance().getCookie(serverConfig.getBaseUrl() + "/") ?: ""
            val body = moshi.adapter(InitProctorGroupsPayload::class.java).toJson(payload())
                .toRequestBody("application/json".toMediaType())
            // Start-up and later updates use different calls, and their arguments come in
            // different orders: country and language are swapped.
            val call = if (startUp) {
                api.initV4Startup(country, language, PLATFORM, BuildConfig.VERSION_NAME, Build.VERSION.RELEASE,
                    forcedGroups, ctk, "", deviceId, "", cookie, body)
            } else {
                // A smallest width of 600dp or more counts as a tablet, whatever the orientation.
                val tablet = context.resources.configuration.smallestScreenWidthDp >= 600
                // ctk.isEmpty() tells the service this device has no CTK yet.
                api.getInitProctorGroupsV3(language, country, PLATFORM, BuildConfig.VERSION_NAME, Build.VERSION.RELEASE,
                    forcedGroups, ctk.isEmpty(), ctk, "", deviceId, tablet, "", cookie, body)
            }
            // execute blocks, so it runs on IO even when startUp is called from the main thread.
            val response = withContext(Dispatchers.IO) { call.execute() }
            // Retrofit gives no body for a non-2xx answer. That becomes a failure, and the last
            // groups are kept.
            val answer = response.body() ?: throw IOException("init service answered ${response.code()}")
            val legacy = moshi.adapter(ProctorGroupsResult::class.java).toJson(answer.legacyProctorResult)
            // All three are written in one edit, so the result, the CTK and the next update time
            // change together.
            prefs.edit()
                .putString(KEY_RESULT, legacy)
                .putString(KEY_CTK, answer.ctkResultsModel.ctk)
                .putLong(KEY_NEXT_UPDATE, System.currentTimeMillis() + answer.proctorResultsModel.proctorResultUpdateInterval)
                .apply()
            null
        } catch (e: Exception) {
            IndeedLogger.error(TAG, "Could not load the proctor groups, keeping the last ones", e)
            e
        }
    }

    private fun parse(legacy: String): ProctorResult =
        ProctorResultJsonUtils.parseProctorResultJson(JSONObject(legacy).optJSONObject("proctorResult"))

    /** The tests the app asks for, with their buckets; a test the service leaves out falls back to inactive (-1). */
    private fun payload(): InitProctorGroupsPayload {
        // Maps bucket names to values. -1 is each test's fallback, the inactive bucket.
        val inactiveControlTest = mapOf("inactive" to -1, "control" to 0, "test" to 1)
        // Tests are keyed by name. The home icon test's buckets are its enum names in lower case,
        // with their values.
        return InitProctorGroupsPayload(
            ProctorSpecification(
                tests = mapOf(
                    AndroidTestProctorGroup.Test.DROIDHOMEICONTST.getName() to TestSpec(-1,
                        AndroidTestProctorGroup.Droidhomeicontst.values().associate { it.name.lowercase() to it.value }),
                    SILENT_AUTH to TestSpec(-1, inactiveControlTest),
                ),
                providedContext = emptyMap(),
            )
        )
    }
}
