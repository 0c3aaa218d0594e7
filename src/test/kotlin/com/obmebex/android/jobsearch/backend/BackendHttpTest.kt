/*
 * Tests of HTTP paths against a StandInServer from startStandIn, created per test in a field and
 * stopped in stop(). They cover AsyncHttpRequest with its callback on the main looper, the
 * ctk/aaid GraphQL mutation through ServerConfig's Retrofit, and RetrieveAdXReferralTask's
 * referral post. What the server received is read back with requests(prefix) and await.
 */
package com.obmebex.android.jobsearch.backend

import android.os.Looper
import android.webkit.CookieManager
import com.obmebex.android.jobsearch.RetrieveAdXReferralTask
import com.obmebex.android.jobsearch.ServerConfig
import com.obmebex.android.jobsearch.backend.api.ctkaaidmap.CtkAaidMapRetrofitApiResolver
import com.obmebex.android.jobsearch.await
import com.obmebex.android.jobsearch.eventually
import com.obmebex.android.jobsearch.error.startStandIn
import com.obmebex.android.jobsearch.http.AsyncHttpRequest
import com.obmebex.android.jobsearch.http.AsyncHttpResponse
import com.obmebex.standin.StandInServer
import com.obmebex.standin.ctkAaidMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackendHttpTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server: StandInServer = startStandIn(context)

    @After fun stop() = server.stop()

    @Test
    fun asyncRequestResolvesAgainstTheMobileHomePageAndAnswersOnTheMainThread() {
        // Static, so it is set before any request; it appears as the user-agent header checked
        // below.
        AsyncHttpRequest.setUserAgent("JobSearchApp/1.0")
        val responses = mutableListOf<Pair<AsyncHttpResponse, Boolean>>()
        // Each response is stored with whether the callback ran on the main looper.
        val callback = AsyncHttpRequest.Callback { responses += it to (Looper.myLooper() == Looper.getMainLooper()) }
        // The relative path is resolved under the mobile home page, so it reaches
        // /m/app/external.js; the explicit cookie string is sent as given.
        AsyncHttpRequest(context, "app/external.js?site=shop", "GET", "SOCK=s1", callback).execute()
        // eventually idles the main looper between tries, which lets the posted callback run.
        eventually { assertEquals(1, responses.size) }
        val (response, onMain) = responses.single()
        assertTrue(onMain)
        assertEquals(200, response.code)
        assertTrue(response.bodyAsText, response.bodyAsText.contains("\"site\":\"shop\""))
        val sent = server.requests("/m/app/external.js").single()
        assertEquals("SOCK=s1", sent.headers["cookie"])
        assertEquals("JobSearchApp/1.0", sent.headers["user-agent"])

        // a missing page comes back with its status and body
        AsyncHttpRequest(context, "${server.baseUrl}/nothing/here", callback).execute()
        // An absolute URL is used as is; a 404 still reaches the callback with its code and body.
        eventually { assertEquals(2, responses.size) }
        assertEquals(404, responses[1].first.code)
        assertTrue(responses[1].first.bodyAsText.contains("not found"))

        // a relative path gets the site's cookies
        CookieManager.getInstance().setCookie("${server.baseUrl}/m/", "SOCK=s2")
        // No cookie argument here: the request takes the site's cookie from CookieManager, so
        // "SOCK=s2" is sent.
        AsyncHttpRequest(context, "app/external.js?site=jobs", callback).execute()
        eventually { assertEquals(3, responses.size) }
        assertEquals("SOCK=s2", server.requests("/m/app/external.js").last().headers["cookie"])
    }

    @Test
    fun ctkAaidMappingIsKeptByTheServer() {
        // The backslash-escaped dollar signs keep Kotlin from reading $ctk and $aaid as string
        // templates.
        val mapping = JSONObject().put("query", "mutation(\$ctk: String!, \$aaid: String!) { ctkAaidMap(ctk: \$ctk, aaid: \$aaid) { ctk aaid } }")
            .put("variables", JSONObject().put("ctk", "ctk-1").put("aaid", "aaid-1"))
        // execute() runs the call synchronously on the test thread.
        val response = ServerConfig(context).retrofit().create(CtkAaidMapRetrofitApiResolver::class.java)
            .post("key", "US", "en_US", "native", mapping.toString().toRequestBody("application/json".toMediaType())).execute()
        assertEquals(200, response.code())
        assertEquals("aaid-1", JSONObject(response.body()!!.string()).getJSONObject("data").getJSONObject("ctkAaidMap").getString("aaid"))
        // The server must have stored exactly this one pair, not merely echoed it back.
        assertEquals(mapOf("ctk-1" to "aaid-1"), server.ctkAaidMap.toMap())
    }

    @Test
    fun installReferralWithoutAdXReferralPostsNorefOnce() {
        // four tries find no AD-X referral, the fifth reports "noref", and the chain ends there
        RetrieveAdXReferralTask(context, "JobSearchApp/1.0").execute()
        // await polls until a referral post arrives; single() fails if more than one has arrived
        // by then.
        val posted = server.await("/m/rpc/adx/referral").single()
        assertEquals("ref=noref", posted.query)
        assertEquals("JobSearchApp/1.0", posted.headers["user-agent"])
        // Gives any further retry time to post, then exactly one request must remain.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertEquals(1, server.requests("/m/rpc/adx/referral").size)
    }
}
