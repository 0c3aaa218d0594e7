/*
 * Tests DisplayErrorActivity, built from createIntent with an ApiError that wraps an IOException,
 * for the texts it shows, where its buttons lead and the events it logs. The server is started in
 * a field initializer, so each test gets a fresh one with the app's hosts aimed at it, and each
 * test reads the logged events back as JSON from the slog path. One test instead makes
 * LaunchActivity fail its start-up by pointing the API at a server that was already stopped, then
 * checks the extras of the intent it starts. setConnected sets the network state that decides what
 * retry does.
 */
package com.obmebex.android.jobsearch.error

import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import org.robolectric.RuntimeEnvironment
import com.misanor.backendservices.common.api.ApiError
import com.misanor.backendservices.common.api.ErrorType
import com.obmebex.android.jobsearch.LaunchActivity
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.ServerConfig
import com.obmebex.android.jobsearch.await
import com.obmebex.android.jobsearch.clickText
import com.obmebex.android.jobsearch.eventually
import com.obmebex.standin.StandInServer
import com.obmebex.android.jobsearch.eventlog.EventLogger
import com.obmebex.android.jobsearch.visibleTexts
import java.io.IOException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The newer error screen (error/DisplayErrorActivity.kt), opened through createIntent. */
@RunWith(RobolectricTestRunner::class)
class DisplayErrorActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so this starts one server per test, and stop()
     * closes it afterwards.
     */
    private val server = startStandIn(context)

    @After
    fun stop() = server.stop()

    /**
     * fromLauncher and the "launch" error source go into the intent; setup() brings the activity
     * to resumed so its texts are laid out.
     */
    private fun open(type: ErrorType, fromLauncher: Boolean) = Robolectric.buildActivity(
        DisplayErrorActivity::class.java,
        DisplayErrorActivity.createIntent(context, ApiError(type, IOException("unreachable")), fromLauncher, "launch")
    ).setup().get()

    /**
     * Parses every recorded slog body as JSON in arrival order, so first() and last() mean the
     * earliest and the latest event.
     */
    private fun events() = server.requests("/m/rpc/log/slog").map { JSONObject(it.body) }

    @Test
    fun launcherNetworkErrorShowsItsTextsAndLogsThePageView() {
        val activity = open(ErrorType.NoConnectionError, fromLauncher = true)
        // A no-connection error opened from the launcher shows exactly these four texts, in this
        // order, and nothing else.
        assertEquals(
            listOf(R.string.no_internet_connection_title, R.string.no_internet_connection_subtitle, R.string.report_error_button_text, R.string.retry)
                .map { context.getString(it) },
            visibleTexts(activity.window.decorView)
        )
        server.await("/m/rpc/log/slog")
        val pageView = events().first()
        assertEquals("pageView", pageView.getString("type"))
        assertEquals("display-error-activity", pageView.getString("page"))
        assertEquals("error", pageView.getString("source"))
        // The page view carries the session id of the EventLogger that Koin provides.
        assertEquals(get<EventLogger>(EventLogger::class.java).sessionId, pageView.getString("sessionId"))
    }

    @Test
    fun aFailedStartUpOpensTheScreenFromTheLauncher() {
        // Starting and then stopping a server yields a base URL that refuses connections, so
        // start-up fails with a network error.
        val closed = StandInServer.start().also { it.stop() }
        ServerConfig(context).setApiServerOverride(closed.baseUrl)
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        var error: Intent? = null
        // LaunchActivity starts the error screen asynchronously, so the started intent is polled
        // until it appears.
        eventually { error = shadowOf(launch).nextStartedActivity!! }
        assertEquals(DisplayErrorActivity::class.java.name, error!!.component!!.className)
        assertTrue(error!!.getBooleanExtra("from_launcher", false))
        assertTrue(error!!.getBooleanExtra("is_network_error", false))
        assertEquals("launch", error!!.getStringExtra("error_source"))
        // The launcher finishes itself once it has handed off to the error screen.
        assertTrue(launch.isFinishing)
    }

    @Test
    fun retryRestartsTheAppWhenConnectedAndStaysWhenOffline() {
        val activity = open(ErrorType.NoConnectionError, fromLauncher = true)
        // While offline, retry neither starts an activity nor closes the screen.
        setConnected(context, false)
        clickText(activity, context.getString(R.string.retry))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)

        setConnected(context, true)
        clickText(activity, context.getString(R.string.retry))
        assertEquals(LaunchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        // Three events are expected: the page view and one "retry" action per click, the offline
        // click included.
        server.await("/m/rpc/log/slog", 3)
        assertEquals(listOf("retry", "retry"), events().filter { it.getString("type") == "action" }.map { it.getString("action") })
    }

    @Test
    fun serverErrorFromAScreenShowsServerTextsAndCancelCloses() {
        // An UnknownError opened with fromLauncher false shows the server error title and a cancel
        // button.
        val activity = open(ErrorType.UnknownError, fromLauncher = false)
        assertTrue(visibleTexts(activity.window.decorView).containsAll(
            listOf(context.getString(R.string.no_indeed_connection_title), context.getString(R.string.error_dialog_cancel_label))))
        clickText(activity, context.getString(R.string.error_dialog_cancel_label))
        assertTrue(activity.isFinishing)
        // Two events are expected: the page view and the cancel action.
        server.await("/m/rpc/log/slog", 2)
        assertEquals("cancel", events().last { it.getString("type") == "action" }.getString("action"))
    }

    @Test
    fun reportErrorLogsTheReportAndOpensTheEmailOrToastsWithoutEmailApp() {
        val activity = open(ErrorType.NoConnectionError, fromLauncher = true)
        clickText(activity, context.getString(R.string.report_error_button_text))
        // With no app for mailto in the package manager, reporting shows a toast instead of
        // starting an activity.
        eventually { assertEquals(context.getString(R.string.failed_to_find_email_app), ShadowToast.getTextOfLatestToast()) }

        val mail = ComponentName("mail.app", "mail.app.Compose")
        // Registers an activity whose filter matches ACTION_SENDTO with the default category and a
        // mailto scheme, so the second report click can resolve to it.
        shadowOf(context.packageManager).addActivityIfNotPresent(mail)
        shadowOf(context.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto")
        })
        clickText(activity, context.getString(R.string.report_error_button_text))
        var email: Intent? = null
        eventually { email = shadowOf(activity).nextStartedActivity!! }
        assertEquals(Intent.ACTION_SENDTO, email!!.action)
        // The last error.report event carries the error source, the exception as text and a
        // session id, which the email text must also contain.
        val report = events().last { it.getString("type") == "error.report" }
        assertEquals("launch", report.getString("errorSource"))
        // The exception field begins with the IOException's string form, "java.io.IOException:
        // unreachable", from the ApiError built in open().
        assertTrue(report.getString("exception").startsWith("java.io.IOException: unreachable"))
        assertTrue(email!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains(report.getString("sessionId")))
    }
}
