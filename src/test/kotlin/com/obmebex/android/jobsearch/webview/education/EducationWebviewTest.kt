package com.obmebex.android.jobsearch.webview.education

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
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

    private fun <T : View> all(v: View, type: Class<T>): List<T> = (if (type.isInstance(v)) listOf(type.cast(v)!!) else emptyList()) +
        (if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), type) } else emptyList())

    private fun chooseMenuItem(binding: FragmentEducationWebviewBinding, position: Int) {
        binding.moreButton.performClick()
        LaunchNav.idle()
        all(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView, ListView::class.java)[0]
            .performItemClick(null, position, position.toLong())
        LaunchNav.idle()
    }

    @Test
    fun theEducationPageLoadsShowsItsDomainAndItsMenuReloadsSharesAndOpensTheBrowser() {
        val launch = LaunchNav().open(R.id.educationWebview, EducationWebviewFragmentArgs("job-details", url).toBundle())
        val binding = FragmentEducationWebviewBinding.bind(launch.current.requireView())
        val web = shadowOf(binding.webview)
        assertEquals(url, web.lastLoadedUrl)
        assertTrue(binding.webview.settings.userAgentString.endsWith("JobSearchWebview/education"))
        web.webViewClient.onPageStarted(binding.webview, url, null)
        assertEquals("career.jobsearch.example", binding.domainText.text.toString())

        chooseMenuItem(binding, 0)
        assertEquals(1, web.reloadInvocations)
        chooseMenuItem(binding, 1)
        val share = shadowOf(launch.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to url, share.action to share.getStringExtra(Intent.EXTRA_TEXT))
        chooseMenuItem(binding, 2)
        val browser = shadowOf(launch.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse(url), browser.action to browser.data)

        // a link to another site opens in the browser; the dialog stays on its page
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(binding.webview, request("https://other.example/page")))
        assertEquals(Uri.parse("https://other.example/page"), shadowOf(launch.activity).nextStartedActivity.data)

        binding.closeButton.performClick()
        LaunchNav.idle()
        assertEquals(R.id.launchScreen, launch.nav.currentDestination!!.id)
    }

    @Test
    fun theSitesBridgeCommandOpensTheEducationPageOverTheWebShell() {
        val server = startStandIn(RuntimeEnvironment.getApplication())
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            LaunchNav.idle()
            val bridge = all(main.window.decorView, WebView::class.java).firstNotNullOf { shadowOf(it).getJavascriptInterface("jsmNativeInterfaceV2") }
            (bridge as BridgeDispatcher).postMessage("""{"id":"1","name":"openEducationPage","payload":{"data":{"source":"serp","url":"$url"}}}""")
            LaunchNav.idle()
            val page = main.supportFragmentManager.findFragmentByTag("EducationWebviewFragment")!!
            assertEquals(url, shadowOf(FragmentEducationWebviewBinding.bind(page.requireView()).webview).lastLoadedUrl)
        } finally {
            server.stop()
        }
    }

    @Test
    fun theModalFactoryLoadsThePageAndHandsOnItsUrlErrorsAndBridgeCommands() {
        val activity = LaunchNav().activity
        val launcher = object : ActivityResultLauncher<Intent>() {
            override fun launch(input: Intent, options: ActivityOptionsCompat?) {}
            override fun unregister() {}
            override fun getContract(): ActivityResultContract<Intent, *> = throw UnsupportedOperationException()
        }
        val seen = mutableListOf<Any>()
        val lobby = "https://www.jobsearch.example/m/lobby"
        val webview = ModalWebviewFactory.create(
            lobby, mutableListOf(AppErrorComponent { seen += it }), launcher, { activity }, {}, { seen += it }, { seen += it }, WebViewType.Vip,
        ).first
        val client = shadowOf(webview).webViewClient
        assertEquals(lobby, shadowOf(webview).lastLoadedUrl)
        assertTrue(webview.settings.userAgentString.endsWith("JobSearchWebview/vip"))
        client.onPageStarted(webview, lobby, null)

        client.onReceivedHttpError(webview, request(lobby), WebResourceResponse(null, null, 503, "Unavailable", null, null))
        (shadowOf(webview).getJavascriptInterface("jsmNativeInterfaceV2") as BridgeDispatcher)
            .postMessage("""{"id":"7","name":"showSearchOverlay","payload":{"data":{"query":"nurse","location":"Austin, TX"}}}""")
        assertEquals(listOf(lobby, AppError(lobby, 503, "Unavailable"), ShowSearchOverlayData("nurse", "Austin, TX")), seen)
    }

    private fun request(link: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(link)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
