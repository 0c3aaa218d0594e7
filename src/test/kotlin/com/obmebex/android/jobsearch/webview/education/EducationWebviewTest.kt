/*
 * Tests the education web page in three ways. It is opened through LaunchNav with navigation args,
 * and from the web shell by the site's openEducationPage bridge command. ModalWebviewFactory,
 * which builds such pages with callbacks for URLs, errors and bridge commands, is tested as well.
 * Each test acts on the shadow web view's client, the fragment's menu or the bridge, then reads
 * loaded URLs, started intents, navigation state or recorded values.
 */
package com.obmebex.android.jobsearch.webview.education

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.ListView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import com.obmebex.android.jobsearch.MainActivity
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.databinding.FragmentEducationWebviewBinding
import com.obmebex.android.jobsearch.error.AppError
import com.obmebex.android.jobsearch.error.startStandIn
import com.obmebex.android.jobsearch.home.LaunchNav
import com.obmebex.android.jobsearch.idle
import com.obmebex.android.jobsearch.viewsIn
import com.obmebex.android.jobsearch.webRequest
import com.obmebex.android.jobsearch.webview.ModalWebviewFactory
import com.obmebex.android.jobsearch.webview.WebViewType
import com.obmebex.android.jobsearch.webview.component.AppErrorComponent
import com.obmebex.android.jsmappservices.bridge.BridgeDispatcher
import com.obmebex.android.jsmappservices.bridge.ShowSearchOverlayData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EducationWebviewTest {
    private val url = "https://career.jobsearch.example/career-advice/resume-tips"

    /**
     * Opens the overflow popup and clicks the item at position in the first ListView it holds.
     * idle() after each step lets the popup show and the chosen action run.
     */
    private fun chooseMenuItem(binding: FragmentEducationWebviewBinding, position: Int) {
        binding.moreButton.performClick()
        idle()
        viewsIn<ListView>(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)[0]
            .performItemClick(null, position, position.toLong())
        idle()
    }

    @Test
    fun theEducationPageLoadsShowsItsDomainAndItsMenuReloadsSharesAndOpensTheBrowser() {
        // The fragment args are the source "job-details" and the page URL, and the page must load
        // that URL unchanged.
        val launch = LaunchNav().open(R.id.educationWebview, EducationWebviewFragmentArgs("job-details", url).toBundle())
        val binding = FragmentEducationWebviewBinding.bind(launch.current.requireView())
        val web = shadowOf(binding.webview)
        assertEquals(url, web.lastLoadedUrl)
        // The user agent ends with the page type, here "education".
        assertTrue(binding.webview.settings.userAgentString.endsWith("JobSearchWebview/education"))
        web.webViewClient.onPageStarted(binding.webview, url, null)
        // When the page starts, the domain bar shows only the host of the URL.
        assertEquals("career.jobsearch.example", binding.domainText.text.toString())

        // Menu positions map to actions: 0 reloads, 1 shares through a chooser wrapping
        // ACTION_SEND with the URL as text, and 2 opens the URL with ACTION_VIEW.
        chooseMenuItem(binding, 0)
        assertEquals(1, web.reloadInvocations)
        chooseMenuItem(binding, 1)
        val share = shadowOf(launch.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to url, share.action to share.getStringExtra(Intent.EXTRA_TEXT))
        chooseMenuItem(binding, 2)
        val browser = shadowOf(launch.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse(url), browser.action to browser.data)

        // a link to another site opens in the browser; the dialog stays on its page
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(binding.webview, webRequest("https://other.example/page")))
        // The other-site link goes out as a view intent for that exact URL.
        assertEquals(Uri.parse("https://other.example/page"), shadowOf(launch.activity).nextStartedActivity.data)

        binding.closeButton.performClick()
        idle()
        // Closing pops the education destination and returns to launchScreen.
        assertEquals(R.id.launchScreen, launch.nav.currentDestination!!.id)
    }

    @Test
    fun theSitesBridgeCommandOpensTheEducationPageOverTheWebShell() {
        // A server is started for the app and is stopped in finally even when an assertion fails.
        val server = startStandIn(RuntimeEnvironment.getApplication())
        try {
            val shell = Robolectric.buildActivity(MainActivity::class.java).setup()
            val main = shell.get()
            idle()
            // The bridge is found by scanning the activity's web views for the one registered
            // under jsmNativeInterfaceV2.
            val bridge = viewsIn<WebView>(main.window.decorView).firstNotNullOf { shadowOf(it).getJavascriptInterface("jsmNativeInterfaceV2") }
            (bridge as BridgeDispatcher).postMessage("""{"id":"1","name":"openEducationPage","payload":{"data":{"source":"serp","url":"$url"}}}""")
            idle()
            val page = main.supportFragmentManager.findFragmentByTag("EducationWebviewFragment")!!
            // The command adds the fragment by its tag, and its web view loads the URL from the
            // payload.
            assertEquals(url, shadowOf(FragmentEducationWebviewBinding.bind(page.requireView()).webview).lastLoadedUrl)
            shell.pause().stop().destroy()
        } finally {
            server.stop()
        }
    }

    @Test
    fun theModalFactoryLoadsThePageAndHandsOnItsUrlErrorsAndBridgeCommands() {
        val activity = LaunchNav().activity
        // Launches are ignored here, and getContract throws if called.
        val launcher = object : ActivityResultLauncher<Intent>() {
            override fun launch(input: Intent, options: ActivityOptionsCompat?) {}
            override fun unregister() {}
            override fun getContract(): ActivityResultContract<Intent, *> = throw UnsupportedOperationException()
        }
        val seen = mutableListOf<Any>()
        val lobby = "https://www.jobsearch.example/m/lobby"
        // Arguments in order: the URL, the error components, the launcher, an activity supplier,
        // an unused callback, two callbacks that record into seen, and the page type Vip. first
        // takes the web view from the result.
        val webview = ModalWebviewFactory.create(
            lobby, mutableListOf(AppErrorComponent { seen += it }), launcher, { activity }, {}, { seen += it }, { seen += it }, WebViewType.Vip,
        ).first
        val client = shadowOf(webview).webViewClient
        assertEquals(lobby, shadowOf(webview).lastLoadedUrl)
        assertTrue(webview.settings.userAgentString.endsWith("JobSearchWebview/vip"))
        client.onPageStarted(webview, lobby, null)

        // An HTTP 503 for the page's own URL reaches the error component as AppError(lobby, 503,
        // "Unavailable").
        client.onReceivedHttpError(webview, webRequest(lobby), WebResourceResponse(null, null, 503, "Unavailable", null, null))
        (shadowOf(webview).getJavascriptInterface("jsmNativeInterfaceV2") as BridgeDispatcher)
            .postMessage("""{"id":"7","name":"showSearchOverlay","payload":{"data":{"query":"nurse","location":"Austin, TX"}}}""")
        // The order in seen shows the sequence: the started URL first, then the HTTP error, then
        // the parsed bridge data.
        assertEquals(listOf(lobby, AppError(lobby, 503, "Unavailable"), ShowSearchOverlayData("nurse", "Austin, TX")), seen)
    }
}
