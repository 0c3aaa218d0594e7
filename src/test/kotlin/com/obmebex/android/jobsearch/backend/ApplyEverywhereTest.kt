/*
 * Tests of the apply clients and JavaScript bridges against StandInServer. The v2
 * ApplyEverywhereClient's Retrofit service creates an application, sends an event and fetches its
 * script; the v1 client creates one too. The bridges parse the page's JSON strings and call a
 * controller. The server and an Environment built from its URL are fields, so each test gets its
 * own server, stopped in stop(). The v2 bridge's calls are recorded as strings and compared as a
 * set inside eventually, so their order and timing do not matter.
 */
package com.obmebex.android.jobsearch.backend

import com.obmebex.android.applyeverywhere.controller.ApplyEverywhereController
import com.obmebex.android.applyeverywhere.v1.models.LogEntry
import com.obmebex.android.applyeverywhere.v1.models.SuggestionRequest
import com.obmebex.android.applyeverywhere.v2.AeController
import com.obmebex.android.applyeverywhere.v2.AeEventLogger
import com.obmebex.android.applyeverywhere.v2.SubmitState
import com.obmebex.android.applyeverywhere.v2.WebViewInterface
import com.obmebex.android.applyeverywhere.v2.clients.ApplyEverywhereClient
import com.obmebex.android.applyeverywhere.v2.models.ApplicationEvent
import com.obmebex.android.applyeverywhere.v2.models.ApplicationRequest
import com.obmebex.android.applyeverywhere.v2.models.CategoryToBeFilled
import com.obmebex.android.applyeverywhere.v2.models.Device
import com.obmebex.android.applyeverywhere.v2.models.DeviceType
import com.obmebex.android.applyeverywhere.v2.models.Job
import com.obmebex.android.applyeverywhere.v2.models.Metadata
import com.obmebex.android.applyeverywhere.v2.models.NodeAttributes
import com.obmebex.android.jobsearch.eventually
import com.obmebex.standin.StandInServer
import config.Environment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import com.obmebex.android.applyeverywhere.v1.clients.ApplyEverywhereClient as V1Client
import com.obmebex.android.applyeverywhere.v1.webview.WebViewInterface as V1Bridge
import com.obmebex.android.libs.webview.WebViewInterface as LibsBridge

@RunWith(RobolectricTestRunner::class)
class ApplyEverywhereTest {
    private val server = StandInServer.start()
    /**
     * A trailing slash is appended, the form Retrofit expects for a base URL.
     */
    private val env = Environment(server.baseUrl + "/")
    /**
     * One request serves the v2 and v1 calls; its Metadata carries "mob1", which also turns up as
     * mobtk in the create query.
     */
    private val request = ApplicationRequest(Device(DeviceType.ANDROID, "14", "1.0"), Job("jk42"),
        Metadata(mapOf("droidhomeicontst" to 1), null, "mob1"), "de", "DE")

    @After fun stop() = server.stop()

    @Test
    fun createsAnApplicationSendsItsEventsAndFetchesItsScript() = runBlocking {
        // The assertions below show the SHOE and SOCK values going out as one cookie header, and
        // "mob1" and "DE" as the mobtk and co query parameters.
        val resolver = ApplyEverywhereClient(env, "shoe1", "sock1", "mob1", null, "DE").retrofit
        val application = resolver.createApplication("jk42", "grp1", request).body()!!
        // single() also checks that exactly one request reached /jobseeker.
        val created = server.requests("/jobseeker").single()
        assertEquals("SHOE=shoe1; SOCK=sock1", created.headers["cookie"])
        // The whole query is compared, so parameter order and the valueless mobvjtk are part of
        // the check.
        assertEquals("device=android&jk=jk42&prforceGroups=grp1&mobtk=mob1&mobvjtk&co=DE", created.query)

        // The id comes back as text; UUID.fromString throws on a malformed one, failing the test.
        val id = UUID.fromString(application.id)
        assertTrue(resolver.sendEvent(id, ApplicationEvent(listOf(mapOf("event" to "shown", "step" to 1)))).isSuccessful)
        // The script URI comes from the create response; the server's script embeds the jk and
        // group it was fetched with, as the contains checks show.
        val script = resolver.fetchJavascript(application.javascript.uri, "grp1").body()!!
        assertTrue(script, script.contains("\"jk\":\"jk42\"") && script.contains("\"prforceGroups\":\"grp1\""))

        // v1 sends SHOE/SOCK as headers
        assertTrue(V1Client(env, "shoe1", "sock1", null).retrofit.createApplication("jk42", "", request).isSuccessful)
    }

    /**
     * Turns each AeController call into a string with its arguments, so one set comparison checks
     * both which calls happened and what the bridge parsed; CopyOnWriteArrayList lets calls land
     * while eventually reads the list.
     */
    private class Controller : AeController {
        val calls = CopyOnWriteArrayList<String>()
        /**
         * finishSubmit records submitState.isSubmitting, so "finishSubmit:true" shows the flag was
         * set before that call.
         */
        override val submitState = SubmitState()
        override fun showLoader() { calls += "loader" }
        override fun stopLoader() { calls += "stopLoader" }
        override fun showOnBoardingTrigger() { calls += "onBoarding" }
        override fun finishSubmit() { calls += "finishSubmit:${submitState.isSubmitting}" }
        override fun setFillingComplete(complete: Boolean) { calls += "filling:$complete" }
        override fun showSuggestions(showNotSureButton: Boolean, mappedField: String?, mappedFieldHTMLIdentifiers: List<String>?) {
            calls += "suggestions:$showNotSureButton,$mappedField,$mappedFieldHTMLIdentifiers"
        }
        override fun hideSuggestions() { calls += "hide" }
        override fun showAutoFillCategoryList(categoryToBeFilled: CategoryToBeFilled) { calls += "categories:${categoryToBeFilled.categoryToBeFilled}" }
        override fun getEventLogger() = object : AeEventLogger {
            override fun recordSubmit(map: Map<String, Any>) { calls += "submit:$map" }
            // Only the parent's id is recorded, so the nested parent object in the onMouseDown
            // JSON has to be parsed for "mouseDown:form1".
            override fun recordMouseDown(nodeAttributes: NodeAttributes) { calls += "mouseDown:${nodeAttributes.parent?.id}" }
            override fun recordLogEntry(map: Map<String, Any>) { calls += "log:$map" }
            override fun recordLogEntryImmediately(map: Map<String, Any>) { calls += "logNow:$map" }
        }
    }

    @Test
    fun theBridgesHandThePagesJsonToTheirControllers() {
        val controller = Controller()
        WebViewInterface(controller).apply {
            // Valid JSON yields showSuggestions(true, "email", [e1]); "not json" still reaches the
            // controller, as false with nulls, instead of being dropped.
            showSuggestions("""{"tagName":"input","type":"text","supported":true,"mappedField":"email","mappedFieldHTMLIdentifiers":["e1"]}""")
            showSuggestions("not json")
            // One submit click gives two entries: the logger's submit with the parsed map, and
            // finishSubmit.
            onSubmitButtonClick("""{"form":"apply"}""")
            onMouseDown("""{"id":"b","name":null,"className":null,"tagName":"BUTTON","type":null,"parent":{"id":"form1","name":null,"className":null,"tagName":"FORM","type":null,"parent":null}}""")
            // The number comes through JSON parsing as a double, so {"n":3} is logged as n=3.0.
            recordLogEntry("""{"n":3}""")
            showAutoFillCategoryList("""{"categoryToBeFilled":["contact"]}""")
            // Called without an argument, it reports false to the controller.
            setFillingComplete()
        }
        eventually {
            assertEquals(
                setOf("suggestions:true,email,[e1]", "suggestions:false,null,null", "finishSubmit:true", "submit:{form=apply}",
                    "mouseDown:form1", "log:{n=3.0}", "categories:[contact]", "filling:false"),
                controller.calls.toSet()
            )
        }

        // Typed Any? so the null offered for bad JSON keeps its place in the list.
        val offered = CopyOnWriteArrayList<Any?>()
        val v1 = object : ApplyEverywhereController {
            override fun offerSuggestion(suggestionRequest: SuggestionRequest?) { offered += suggestionRequest }
            override fun recordLogEntry(logEntry: LogEntry?) { offered += logEntry }
        }
        // "{bad" reaches the v1 controller as a null LogEntry.
        V1Bridge(v1).apply { offerSuggestionForField("""{"field":"email","mapping":"email","controlGroup":null}"""); recordLogEntry("{bad") }
        LibsBridge(v1).recordLogEntry("""{"key":"k","value":"v"}""")
        // Compared as an ordered list with no waiting, so the v1 and libs bridges must have called
        // the controller by the time this line runs.
        assertEquals(listOf(SuggestionRequest("email", "email", null), null, LogEntry("k", "v")), offered)
    }
}
