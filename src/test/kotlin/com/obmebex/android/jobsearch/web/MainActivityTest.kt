/*
 * Exercises MainActivity, the app's web shell, under Robolectric against a server started for each
 * test instance. Each test starts the shell with startShell, which points the home page at that
 * server and writes any remote-config entries before launch. It then reads the shadow web view to
 * see the last loaded URL, the last evaluated script and the reload and goBack counts. Requests
 * the app sends are checked with the server's await on their path. The shell controller is shared
 * file-level state, so tests that pause, resume or restart it all drive the same controller, and
 * the After hook closes it before the server stops.
 */
package com.obmebex.android.jobsearch.web

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.webkit.CookieManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obmebex.android.jobsearch.BaseActivity
import com.obmebex.android.jobsearch.MainActivity
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.UserAgentStore
import com.obmebex.android.jobsearch.await
import com.obmebex.android.jobsearch.eventually
import com.obmebex.android.jobsearch.idle
import com.obmebex.android.jobsearch.config.FeatureFlags
import com.obmebex.android.jobsearch.config.SessionTimer
import com.obmebex.android.jobsearch.regpromo.RegPromoFragment
import com.obmebex.android.jobsearch.util.AnalyticsSettings
import com.obmebex.android.jobsearch.visibleTexts
import com.obmebex.android.jobsearch.webview.IndeedWebChromeClient
import com.obmebex.android.jobsearch.webview.IndeedWebViewClient
import com.obmebex.android.jobsearch.webview.education.EducationWebviewFragment
import com.obmebex.android.jobsearch.webview.javascript.JavaScriptInterface
import com.obmebex.android.jsmappservices.bridge.BridgeDispatcher
import com.obmebex.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProgressDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server, and
     * stop() shuts it down.
     */
    private val server = StandInServer.start()
    /**
     * The URL the shell loads at start is the server's /m/ page with app=1.0%2CAndroid, which is
     * "1.0,Android" with the comma encoded. Tests compare lastLoadedUrl to this string exactly,
     * and the widget test expects parameters appended after it.
     */
    private val home get() = "${server.baseUrl}/m/?app=1.0%2CAndroid"

    @After
    fun stop() {
        // closeShell does nothing when no shell was started, because it only acts on a non-null
        // controller and then clears it.
        closeShell()
        server.stop()
    }

    @Test
    fun showsTheSiteWithItsToolbarBridgesAndHistory() {
        val activity = startShell(server)
        val web = activity.web()
        // The shadow web view records the last loadUrl argument, so the start URL must match home
        // character for character.
        assertEquals(home, web.lastLoadedUrl)
        assertTrue(web.webViewClient is IndeedWebViewClient)
        assertTrue(web.webChromeClient is IndeedWebChromeClient)
        // Both JavaScript interfaces are registered under fixed names, "Android" and
        // "jsmNativeInterfaceV2". Later tests fetch them by those same names.
        assertTrue(web.getJavascriptInterface("Android") is JavaScriptInterface)
        assertTrue(web.getJavascriptInterface("jsmNativeInterfaceV2") is BridgeDispatcher)
        assertSame(activity.indeedActionBar.customView(), activity.supportActionBar!!.customView)
        // The user agent comes from the UserAgentStore held in Koin's global container, so the web
        // view's setting must equal what that store produces.
        assertEquals(activity.indeedWebView.settings.userAgentString, GlobalContext.get().get<UserAgentStore>().userAgent())
        // back walks the web history, then leaves
        web.setCanGoBack(true)
        // With setCanGoBack(true), the press must become exactly one goBack on the web view
        // instead of finishing the activity, hence the count of 1 and isFinishing false.
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun pullToRefreshIsTunedByRemoteConfigAndEndsWhenThePageLoads() {
        // The remote-config entry is committed to RemoteConfig's preferences before the activity
        // starts, and the enabled refresher below depends on it.
        val activity = startShell(server, mapOf("cmi.jp.jpua.swipeRefresh" to "true"))
        val refresher = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresher)
        assertTrue(refresher.isEnabled)
        refresher.isRefreshing = true
        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private
        // mListener field and calls onRefresh directly, the way a pull gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresher) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, activity.web().reloadInvocations)
        // isRefreshing was set to true by hand above, and finishing a page load through the
        // shell's client must clear it.
        activity.web().webViewClient.onPageFinished(activity.indeedWebView, home)
        assertFalse(refresher.isRefreshing)
    }

    @Test
    fun bridgeCommandsReachTheHandlerAndAreAnswered() {
        val activity = startShell(server)
        val bridge = activity.web().getJavascriptInterface("jsmNativeInterfaceV2") as BridgeDispatcher
        // The bridge message is JSON with an id, a command name and a payload. The id "7" must
        // come back as the first argument of the callback.
        bridge.postMessage("""{"id":"7","name":"openEducationPage","payload":{"data":{"source":"serp","url":"${server.baseUrl}/m/career-guide"}}}""")
        // idle() runs the main looper so the command's work, the fragment transaction and the
        // answer script, is done before the checks.
        idle()
        val page = activity.supportFragmentManager.findFragmentByTag("EducationWebviewFragment")
        assertTrue(page is EducationWebviewFragment)
        // A successful command is answered by evaluating the page's callback with (id, null,
        // null). The leading window check keeps the call harmless on a page that defines no
        // callback.
        assertEquals("window.jsmNativeInterfaceV2Callback && window.jsmNativeInterfaceV2Callback(\"7\", null, null)",
            activity.web().lastEvaluatedJavascript)
        // An unknown command name still gets an answer for its id, with the error text "Unknown
        // command: dance" in the third argument.
        bridge.postMessage("""{"id":"8","name":"dance"}""")
        idle()
        assertTrue(activity.web().lastEvaluatedJavascript.endsWith("(\"8\", null, \"Unknown command: dance\")"))
    }

    @Test
    fun signInPromoLeadsToTheChosenPage() {
        // Setting the promo flag in remote config makes the shell show the sign-in promo over the
        // web view at startup.
        val activity = startShell(server, mapOf(FeatureFlags.REG_PROMO_KEY to "true"))
        val promo = activity.findViewById<View>(R.id.regPromoContainer)
        assertEquals(View.VISIBLE, promo.visibility)
        assertTrue(visibleTexts(promo).contains("Sign in"))
        // Showing the promo sets the appSignIn=1 cookie for the server's domain.
        assertEquals("appSignIn=1", CookieManager.getInstance().getCookie(server.baseUrl))
        // Choosing Sign in hides the promo, shows the web view and loads /account/login. It also
        // marks the promo as shown, after which isRegPromoEnabled reads false.
        activity.findViewById<View>(R.id.regPromoSignIn).performClick()
        idle()
        assertEquals(View.GONE, promo.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.webviewContainer).visibility)
        assertEquals("${server.baseUrl}/account/login", activity.web().lastLoadedUrl)
        assertTrue(AnalyticsSettings.isRegPromoShown())
        assertFalse(FeatureFlags.isRegPromoEnabled())
    }

    @Test
    fun promoIsDismissedOrHiddenWhenAnotherPageLoads() {
        val activity = startShell(server, mapOf(FeatureFlags.REG_PROMO_KEY to "true"))
        activity.findViewById<View>(R.id.regPromoDismiss).performClick()
        idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.regPromoContainer).visibility)
        assertEquals(1, activity.web().reloadInvocations) // the page behind the promo is refreshed

        // Clearing the shown mark lets the promo appear again in a second shell. startShell
        // destroys the first shell before starting it.
        AnalyticsSettings.updateRegPromoShown(false)
        val again = startShell(server, mapOf(FeatureFlags.REG_PROMO_KEY to "true"))
        shell!!.pause().resume() // the promo is added once while it shows
        shell!!.pause().stop() // the next page may start while the shell is in the background
        // A different page starting while the shell is stopped must still remove the promo
        // fragment and reveal the web view. idle() then lets the fragment transaction run.
        again.web().webViewClient.onPageStarted(again.indeedWebView, "${server.baseUrl}/m/viewjob?jk=3", null)
        idle()
        assertEquals(View.GONE, again.findViewById<View>(R.id.regPromoContainer).visibility)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.webviewContainer).visibility)
        assertTrue(again.supportFragmentManager.fragments.none { it is RegPromoFragment })
        // The shell is returned to resumed so the After hook's pause, stop and destroy run in that
        // order.
        shell!!.start().resume()
    }

    @Test
    fun widgetClickReloadsWithItsSourceOnceAndTracksTheCtk() {
        // The CTK cookie value "ctk42" must appear as the ctk parameter of the widget event.
        CookieManager.getInstance().setCookie(server.baseUrl, "CTK=ctk42")
        val activity = startShell(server) { it.putExtra("recent_search_app_widget_clicked", true) }
        // The extra pause and resume check the "once" in the test name: after resuming, the URL is
        // home with &from=Android-Widget appended a single time, not twice.
        shell!!.pause().resume()
        assertEquals("$home&from=Android-Widget", activity.web().lastLoadedUrl)
        // await blocks until a request to the path matches the predicate. Here the event name and
        // the ctk value must both be in its query.
        server.await("/m/app/log/event") { it.query!!.contains("name=recent_search_app_widget_app_opened") && it.query!!.contains("ctk=ctk42") }
    }

    @Test
    fun serpLinkOpensSiteUrlsOnly() {
        val serp = "${server.baseUrl}/m/jobs?q=nurse"
        val activity = startShell(server) {
            it.putExtra("RECENT_SEARCH_APP_WIDGET_SERP_URL", serp)
                .putExtra("RECENT_SEARCH_APP_WIDGET_SERP_KEYWORD", "nurse")
                .putExtra("RECENT_SEARCH_APP_WIDGET_SERP_LOCATION", "Austin")
        }
        assertEquals(serp, activity.web().lastLoadedUrl)
        // The keyword and location extras reach the event log as query=nurse&location=Austin.
        server.await("/m/app/log/event") { it.query!!.contains("serp_opened") && it.query!!.contains("query=nurse&location=Austin") }
        activity.indeedWebView.loadUrl("${server.baseUrl}/m/viewjob?jk=5") // the user moves on; a resume keeps that page
        shell!!.pause().resume()
        assertEquals("${server.baseUrl}/m/viewjob?jk=5", activity.web().lastLoadedUrl)

        // A SERP URL on another host is ignored and the shell loads home instead, which is what
        // "site URLs only" means here.
        val other = startShell(server) { it.putExtra("RECENT_SEARCH_APP_WIDGET_SERP_URL", "https://elsewhere.example/jobs") }
        assertEquals(home, other.web().lastLoadedUrl)
    }

    @Test
    fun notificationOpensItsUrlOnce_andALaterTapReachesTheSameShell() {
        val url = "${server.baseUrl}/m/viewjob?jk=1"
        // ACTION_NOTIFICATION with a url extra makes the shell load that URL and report the click
        // at /m/app/log/message/clicked.
        val activity = startShell(server) { it.setAction(BaseActivity.ACTION_NOTIFICATION).putExtra("url", url) }
        assertEquals(url, activity.web().lastLoadedUrl)
        server.await("/m/app/log/message/clicked")
        // consumePendingIntent now returns null, so the notification intent has already been used
        // up and is not acted on twice.
        assertEquals(null, activity.consumePendingIntent())

        // a tap while another activity is on top: the system hands a singleTask activity's instance
        // the intent, and starts another instance for the other launch modes
        val tap = Intent(activity, MainActivity::class.java).setAction(BaseActivity.ACTION_NOTIFICATION).putExtra("url", "$url-2")
        // The launch mode is read from the manifest, so the test takes the path a real tap would
        // take under the current declaration.
        if (activity.packageManager.getActivityInfo(tap.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            // Calling newIntent between pause and resume mirrors how the system hands an intent to
            // an existing singleTask instance.
            shell!!.pause().newIntent(tap).resume()
        } else Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        // Either branch is checked on the first activity's web view, so the "-2" URL must end up
        // loaded there.
        assertEquals("$url-2", activity.web().lastLoadedUrl)
    }

    @Test
    fun resumeSendsTheSessionTokenWhenDue() {
        CookieManager.getInstance().setCookie(server.baseUrl, "SESSION=tok1")
        CookieManager.getInstance().setCookie(server.baseUrl, "ACCOUNT_ID=acc1")
        startShell(server)
        // Starting the shell sends /rpc/session/sync. Its JSON body carries the SESSION cookie as
        // token and the ACCOUNT_ID cookie as accountId.
        val sync = server.await("/rpc/session/sync").first()
        assertTrue(sync.body.contains("\"token\":\"tok1\"") && sync.body.contains("\"accountId\":\"acc1\""))
        // eventually retries with an empty step until the next sync time lies after now, meaning
        // the timer was moved forward once the sync was sent.
        eventually(step = {}) { assertTrue(SessionTimer.nextSyncTime() > System.currentTimeMillis()) }
    }

    @Test
    fun sharesThePageAndShowsTheProgressDialog() {
        val activity = startShell(server)
        val share = activity.findViewById<View>(R.id.actionBarShare)
        assertEquals(View.GONE, share.visibility)
        // The arguments are the page URL, the share message, the tk value and a flag; with them
        // set, the share button becomes visible.
        activity.setShareDetails("${server.baseUrl}/m/viewjob?jk=2", "Great job", "tk", true)
        assertEquals(View.VISIBLE, share.visibility)
        share.performClick()
        // The click starts a chooser that wraps an ACTION_SEND. Its text is the message, a space,
        // then the URL.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Great job ${server.baseUrl}/m/viewjob?jk=2", send.getStringExtra(Intent.EXTRA_TEXT))
        server.await("/m/rpc/log/droid/share")

        val page = activity.web().getJavascriptInterface("Android") as JavaScriptInterface
        // The progress dialog is driven through the "Android" interface the page calls. idle()
        // runs after each call before the dialog's state is read.
        page.showProgress()
        idle()
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing)
        page.hideProgress()
        idle()
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing)
    }
}
