package com.obmebex.android.jobsearch.webview.education

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.ValueCallback
import android.widget.ListView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import com.obmebex.android.jobsearch.MainActivity
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.error.startStandIn
import com.obmebex.android.jobsearch.databinding.FragmentEducationWebviewBinding
import com.obmebex.android.jobsearch.error.AppError
import com.obmebex.android.jobsearch.home.LaunchNav
import com.obmebex.android.jobsearch.webview.ModalWebviewFactory
import com.obmebex.android.jobsearch.webview.WebViewType
import com.obmebex.android.jobsearch.webview.component.AppErrorComponent
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebViewComponent
import com.obmebex.android.jsmappservices.bridge.BridgeDispatcher
import com.obmebex.android.jsmappservices.bridge.ShowSearchOverlayData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    private fun chooseMenuItem(launch: LaunchNav, binding: FragmentEducationWebviewBinding, position: Int) {
        binding.moreButton.performClick()
        LaunchNav.idle()
        fun listIn(v: android.view.View): ListView? = v as? ListView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }
        val list = listIn(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
        list.performItemClick(null, position, position.toLong())
        LaunchNav.idle()
    }

    @Test
    fun theEducationPageLoadsShowsItsDomainAndItsMenuReloadsSharesAndOpensTheBrowser() {
        val launch = LaunchNav().open(R.id.educationWebview, EducationWebviewFragmentArgs("job-details", url).toBundle())
        val fragment = launch.current as EducationWebviewFragment
        val binding = FragmentEducationWebviewBinding.bind(fragment.requireView())
        val web = shadowOf(binding.webview)
        assertEquals(url, web.lastLoadedUrl)
        assertTrue(binding.webview.settings.javaScriptEnabled)
        assertTrue(binding.webview.settings.userAgentString.endsWith("JobSearchWebview/education"))

        web.webViewClient.onPageStarted(binding.webview, url, null)
        assertEquals("career.jobsearch.example", binding.domainText.text.toString())

        chooseMenuItem(launch, binding, 0)
        assertEquals(1, web.reloadInvocations)
        chooseMenuItem(launch, binding, 1)
        val share = shadowOf(launch.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(url, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        chooseMenuItem(launch, binding, 2)
        val browser = shadowOf(launch.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse(url), browser.action to browser.data)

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
            fun webViews(v: View): List<WebView> = (if (v is WebView) listOf(v) else emptyList()) +
                (if (v is ViewGroup) (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) } else emptyList())
            val bridge = webViews(main.window.decorView).firstNotNullOf { shadowOf(it).getJavascriptInterface("jsmNativeInterfaceV2") }
            (bridge as BridgeDispatcher).postMessage(
                """{"id":"1","name":"openEducationPage","payload":{"data":{"source":"serp","url":"$url"}}}""")
            LaunchNav.idle()
            val page = main.supportFragmentManager.findFragmentByTag("EducationWebviewFragment")!!
            assertEquals(url, shadowOf(FragmentEducationWebviewBinding.bind(page.requireView()).webview).lastLoadedUrl)
        } finally {
            server.stop()
        }
    }

    @Test
    fun componentsHearThePageAndOffSiteLinksGoToTheBrowser() {
        val activity = LaunchNav().activity
        val webview = ModalWebview(activity)
        val domains = mutableListOf<String>()
        webview.install(listOf(EducationComponent("job-details", url), DomainComponent { domains += it }))
        val client = shadowOf(webview).webViewClient
        fun opens(link: String) = client.shouldOverrideUrlLoading(webview, request(link))

        assertFalse(opens("https://career.jobsearch.example/career-advice/interviews"))
        assertTrue(opens("https://other.example/page"))
        assertEquals(Uri.parse("https://other.example/page"), shadowOf(activity).nextStartedActivity.data)
        client.onPageStarted(webview, "https://career.jobsearch.example/x", null)
        assertEquals(listOf("career.jobsearch.example"), domains)
    }

    @Test
    fun theFactoryLoadsThePageAndAnswersFileInputsAndErrors() {
        val activity = LaunchNav().activity
        val launched = mutableListOf<Intent>()
        val launcher = object : ActivityResultLauncher<Intent>() {
            override fun launch(input: Intent, options: ActivityOptionsCompat?) { launched += input }
            override fun unregister() {}
            override fun getContract(): ActivityResultContract<Intent, *> = throw UnsupportedOperationException()
        }
        val errors = mutableListOf<AppError>()
        val urls = mutableListOf<String>()
        val overlays = mutableListOf<ShowSearchOverlayData>()
        val (webview, chrome) = ModalWebviewFactory.create(
            "https://www.jobsearch.example/m/lobby", mutableListOf<WebViewComponent>(AppErrorComponent { errors += it }),
            launcher, { activity }, {}, { urls += it }, { overlays += it }, WebViewType.Vip,
        )
        assertEquals("https://www.jobsearch.example/m/lobby", shadowOf(webview).lastLoadedUrl)
        assertTrue(webview.settings.userAgentString.endsWith("JobSearchWebview/vip"))
        shadowOf(webview).webViewClient.onPageStarted(webview, webview.url, null)
        assertEquals(listOf("https://www.jobsearch.example/m/lobby"), urls)

        var picked: Array<Uri>? = null
        val params = object : android.webkit.WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("application/pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf")
        }
        chrome.onShowFileChooser(webview, ValueCallback { picked = it }, params)
        assertEquals(1, launched.size)
        val file = Uri.parse("content://docs/resume.pdf")
        chrome.onActivityResult(webview.url!!, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), picked!!.toList())

        shadowOf(webview).webViewClient.onReceivedError(webview, request("https://www.jobsearch.example/m/lobby"), error(-2, "host lookup"))
        assertEquals(listOf(AppError("https://www.jobsearch.example/m/lobby", -2, "host lookup")), errors)

        (shadowOf(webview).getJavascriptInterface("jsmNativeInterfaceV2") as BridgeDispatcher)
            .postMessage("""{"id":"7","name":"showSearchOverlay","payload":{"data":{"query":"nurse","location":"Austin, TX"}}}""")
        assertEquals(listOf(ShowSearchOverlayData("nurse", "Austin, TX")), overlays)
    }

    private fun request(link: String) = object : android.webkit.WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(link)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    private fun error(code: Int, description: String) = object : android.webkit.WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription(): CharSequence = description
    }
}
