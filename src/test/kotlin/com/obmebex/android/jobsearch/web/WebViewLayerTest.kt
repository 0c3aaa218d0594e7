/*
 * Checks the layer between the site and the shell's web views. The shell's web view client routes
 * URLs: special action paths become native actions, site links are loaded, other schemes are
 * opened and unknown hosts are logged. Page metadata read after a load feeds sharing and up
 * navigation. The chrome client turns JS dialogs, pop-ups and file inputs into native UI, and the
 * separate external-site activity injects its script and opens pop-ups. Most tests start the shell
 * against a per-test server, call client or chrome callbacks directly, then read lastLoadedUrl,
 * started intents and the log requests found with server.await.
 */
package com.obmebex.android.jobsearch.web

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Message
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.widget.EditText
import com.obmebex.android.jobsearch.AppUtils
import com.obmebex.android.jobsearch.HomepagePrefs
import com.obmebex.android.jobsearch.MainActivity
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.await
import com.obmebex.android.jobsearch.eventually
import com.obmebex.android.jobsearch.fileChooserParams
import com.obmebex.android.jobsearch.idle
import com.obmebex.android.jobsearch.log.RpcLogMessage
import com.obmebex.android.jobsearch.proctor.ProctorGroups
import com.obmebex.android.jobsearch.webview.ExternalActivity
import com.obmebex.android.jobsearch.webview.ExternalWebViewClient
import com.obmebex.android.jobsearch.webview.IndeedWebViewClient
import com.obmebex.android.jobsearch.webview.WebChromeClientBase
import com.obmebex.standin.StandInServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowJsResult

@RunWith(RobolectricTestRunner::class)
class WebViewLayerTest {
    private val server = StandInServer.start()
    private val base get() = server.baseUrl

    @After
    fun stop() {
        closeShell()
        server.stop()
    }

    /**
     * route returns shouldOverrideUrlLoading's answer. True means the client dealt with the URL
     * itself, so the web view does not load it unchanged.
     */
    private fun MainActivity.client() = web().webViewClient as IndeedWebViewClient
    private fun MainActivity.route(url: String) = client().shouldOverrideUrlLoading(indeedWebView, url)

    @Test
    fun specialUrlsGoToTheirNativeActions() {
        val activity = startShell(server)
        // The coarse location grant plus an enabled network provider with a last-known fix let
        // geoLookup answer from that fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val location = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 30.25; longitude = -97.75; time = 1 }
        shadowOf(activity.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location)
        }
        assertTrue(activity.route("$base/m/INDEED/geoLookup"))
        // The fix reaches the page as a javascript: URL that calls geoLookupResult(latitude,
        // longitude) inside try/catch, so 30.25 and -97.75 appear verbatim.
        assertEquals("javascript:try{geoLookupResult(30.25, -97.75);}catch(e){}", activity.web().lastLoadedUrl)

        // The url parameter is passed encoded, and getExternalJsUrl returns the decoded value that
        // setExternalJsUrl stored.
        assertTrue(activity.route("$base/m/INDEED/setExternalJsUrl?url=${Uri.encode("$base/m/app/external.js")}"))
        assertEquals("$base/m/app/external.js", AppUtils.getExternalJsUrl(activity))

        // The relative url "/apply?jk=9" is resolved against the site base. ua and params are
        // passed unchanged as extras to ExternalActivity.
        assertTrue(activity.route("$base/m/INDEED/external?url=${Uri.encode("/apply?jk=9")}&ua=TestUA&params=${Uri.encode("jk=9")}"))
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(ExternalActivity::class.java.name, external.component!!.className)
        assertEquals("$base/apply?jk=9", external.getStringExtra(ExternalActivity.EXTRA_URL))
        assertEquals("TestUA", external.getStringExtra(ExternalActivity.EXTRA_USER_AGENT))
        assertEquals("jk=9", external.getStringExtra(ExternalActivity.EXTRA_PARAMS))

        // The forceGroups parameter value is kept in ProctorGroups.forcedGroups.
        assertTrue(activity.route("$base/m/INDEED/forceGroups?prforceAndroidGroups=droidhomeicontst1"))
        assertEquals("droidhomeicontst1", ProctorGroups.forcedGroups)

        assertTrue(activity.route("$base/m/fbmobredirect?next=%2Fm%2F"))
        // fbmobredirect is reloaded without the /m prefix and with its query kept:
        // $base/m/fbmobredirect?next=%2Fm%2F becomes $base/fbmobredirect?next=%2Fm%2F.
        assertEquals("$base/fbmobredirect?next=%2Fm%2F", activity.web().lastLoadedUrl)

        assertTrue(activity.route("$base/m/INDEED/setHomeCCAndGo?cc=gb&q=nurse"))
        val prefs = HomepagePrefs(activity)
        // The country code is stored upper-cased ("gb" becomes "GB"). The home page is then loaded
        // carrying q=nurse and denyRedirect=true.
        assertEquals("GB", prefs.getCountryCode())
        assertTrue(activity.web().lastLoadedUrl.let { it.startsWith("$base/m/?") && it.contains("q=nurse") && it.contains("denyRedirect=true") })
        // An unrecognised code such as "zz" makes the route return false, leaving the web view to
        // load the URL itself.
        assertFalse(activity.route("$base/m/INDEED/setHomeCCAndGo?cc=zz"))
    }

    @Test
    fun plainLinksAreLoadedOtherSchemesOpenedAndUnknownHostsLogged() {
        val activity = startShell(server)
        assertTrue(activity.route("$base/m/jobs?q=nurse"))
        // A plain site link is still overridden: the client loads it itself with a ctype parameter
        // appended.
        assertTrue(activity.web().lastLoadedUrl.startsWith("$base/m/jobs?q=nurse&ctype="))

        assertTrue(activity.route("mailto:jobs@jobsearch.example"))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("mailto:jobs@jobsearch.example", view.dataString)
        shadowOf(activity.application).checkActivities(true) // a scheme no app opens is dropped
        // With checkActivities on, nothing resolves the nosuchapp: scheme, yet the route still
        // returns true.
        assertTrue(activity.route("nosuchapp:open"))

        // the RPC log goes to the home-page domain with the web view's cookies
        CookieManager.getInstance().setCookie(base, "CTK=ctk7")
        // A host outside the site is blocked and reported. The log is a POST with url=<host> only,
        // without the path, and it carries the web view's cookies.
        activity.route("https://tracker.example/pixel")
        val log = server.await("/m/rpc/log/droid/blockedurl").single() // the site's own host is not blocked
        assertEquals("url=tracker.example", log.query)
        assertEquals("POST", log.method)
        assertEquals("CTK=ctk7", log.headers["cookie"])
        // on the site itself (no local server set) the log and its cookies go over https
        HomepagePrefs(activity).setMobileHomeOverride(null)
        // Passing null clears the override startShell set. The blocked-URL message built
        // afterwards has an https URI.
        assertTrue(RpcLogMessage.Builder(activity, RpcLogMessage.Type.BLOCKED_URL).build().uri.startsWith("https://"))
    }

    @Test
    fun loadedPageGivesShareDetailsAndUpStopPaths() {
        val activity = startShell(server)
        val web = activity.web()
        // Four history entries give the up logic something to walk: the home page, two /m/jobs
        // pages, then the viewjob page.
        listOf("$base/m/", "$base/m/jobs?q=nurse", "$base/m/jobs?q=nurse&start=10", "$base/m/viewjob?jk=1").forEach { web.pushEntryToHistory(it) }
        activity.client().onPageFinished(activity.indeedWebView, "$base/m/viewjob?jk=1")
        // Finishing a page makes the client evaluate the page-metadata script from
        // R.string.jscall_getPageMetadata. Its recorded callback is fed the result below.
        assertTrue(web.lastEvaluatedJavascript.contains(activity.getString(R.string.jscall_getPageMetadata)))
        // The metadata holds tk, the url and a meta-tag object with the share URL, the share
        // message and "/m/jobs" as the up stop path.
        val metadata = JSONObject().put("tk", "tk1").put("url", "$base/m/viewjob?jk=1").put("indeedMetaTags", JSONObject()
            .put("indeed-share-url", "$base/viewjob?jk=1").put("indeed-share-message", "A job for you")
            .put("indeed-android-upNavStopPaths", "/m/jobs")).toString()
        // evaluateJavascript hands results back as a JSON-encoded string, so the object {"r":
        // metadata} is quoted once more before it is passed on.
        web.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(JSONObject().put("r", metadata).toString()))
        idle()
        assertEquals("$base/viewjob?jk=1", activity.getShareUrl())
        assertEquals("A job for you", activity.getShareText())

        // up goes back to the last page on a stop path ("/m/jobs"), not further
        activity.onSupportNavigateUp()
        // Walking back from viewjob?jk=1, the nearest entry on /m/jobs is the start=10 page, so up
        // stops there and not at the earlier q=nurse page.
        assertEquals("$base/m/jobs?q=nurse&start=10", activity.indeedWebView.url)
        // with no stop path behind, up is the home page
        web.pushEntryToHistory("$base/m/cmp/acme")
        activity.client().navigateUp(activity.indeedWebView)
        assertTrue(web.lastLoadedUrl.startsWith("$base/m/?"))
    }

    /**
     * Builds the JsResult given to the chrome client and records the user's choice through its
     * callback: the typed text for prompts, otherwise "ok" or "cancel".
     */
    private class Result(val prompt: Boolean) {
        var outcome: String? = null
        // (under Robolectric, cancel() only marks the result: see ShadowJsResult.wasCancelled)
        val js: JsResult = if (prompt) JsPromptResult { outcome = (it as JsPromptResult).stringResult }
        else JsResult { outcome = if (it.result) "ok" else "cancel" }
    }

    /**
     * The newest shown dialog is taken because each JS call in the test opens a new one.
     */
    private fun lastDialog() = ShadowDialog.getShownDialogs().last() as AlertDialog

    @Test
    fun jsDialogsAreNativeAndPopUpsRefused() {
        val activity = startShell(server)
        val chrome = activity.web().webChromeClient
        val alert = Result(false)
        chrome.onJsAlert(activity.indeedWebView, "$base/m/", "Saved!", alert.js)
        val dialog = lastDialog()
        assertEquals("Saved!", shadowOf(dialog).message)
        // A JS alert becomes a native dialog with the page's message as its text and the app name
        // as its title. Its positive button confirms the result as "ok".
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("ok", alert.outcome)

        val confirm = Result(false)
        chrome.onJsConfirm(activity.indeedWebView, "$base/m/", "Leave?", confirm.js)
        assertEquals("Leave?", shadowOf(lastDialog()).message)
        lastDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // The negative button cancels the confirm. Cancelling only marks the result under
        // Robolectric, so the shadow's flag is checked instead of outcome.
        assertTrue(Shadow.extract<ShadowJsResult>(confirm.js).wasCancelled())

        val prompt = Result(true)
        chrome.onJsPrompt(activity.indeedWebView, "$base/m/", "Name?", "Ann", prompt.js as JsPromptResult)
        val promptDialog = lastDialog()
        // The prompt's field R.id.value starts from the default "Ann"; replacing it with "Bo" and
        // confirming must return "Bo" to the page.
        promptDialog.findViewById<EditText>(R.id.value).setText("Bo")
        promptDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Bo", prompt.outcome)

        // Even with isUserGesture true, the shell refuses the new window by returning false and
        // reports it at /m/app/log/windowOpenFailed.
        assertFalse(chrome.onCreateWindow(activity.indeedWebView, false, true, Message.obtain()))
        server.await("/m/app/log/windowOpenFailed")
    }

    @Test
    fun formUploadCopiesTheChosenFileIntoTheSandbox() {
        val activity = startShell(server)
        var chosen: Array<Uri>? = null
        val params = fileChooserParams("application/pdf") { Intent(Intent.ACTION_GET_CONTENT) }
        activity.web().webChromeClient.onShowFileChooser(activity.indeedWebView, ValueCallback { chosen = it }, params)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The chooser is started for result with request code 1. It wraps an ACTION_GET_CONTENT
        // that carries the accepted type and the app's boolean extra.
        assertEquals(1, started.requestCode)
        val getContent = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", getContent.type)
        assertTrue(getContent.getBooleanExtra("com.obmebex.android.indeedApp", false))

        val picked = File(activity.cacheDir, "cv.pdf").apply { writeText("%PDF resume") }
        // A file written to cacheDir is returned as the user's pick, with its type.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setDataAndType(Uri.fromFile(picked), "application/pdf"))
        // The callback is polled with eventually rather than checked straight after receiveResult.
        eventually { assertNotNull(chosen) }
        // The page gets a content URI of the form resume/<name> instead of the file URI, and the
        // bytes are copied unchanged to filesDir/resume/cv.pdf.
        assertEquals("content://com.obmebex.android.jobsearch/resume/cv.pdf", chosen!!.single().toString())
        assertEquals("%PDF resume", File(activity.filesDir, "resume/cv.pdf").readText())
        server.await("/m/app/log/fileChooser") { it.query!!.contains("action=selected") }
    }

    @Test
    fun externalSiteGetsTheAppScriptAndOpensUserPopUps() {
        val context = RuntimeEnvironment.getApplication()
        assertTrue(AppUtils.getExternalJsUrl(context).startsWith("https://")) // the site's script, unless a setting names another
        // With the home override set, the external script is fetched from the server at
        // /m/app/external.js, as awaited below.
        HomepagePrefs(context).setMobileHomeOverride(base)
        val start = Intent(context, ExternalActivity::class.java)
            .putExtra(ExternalActivity.EXTRA_URL, "https://careers.example/apply").putExtra(ExternalActivity.EXTRA_PARAMS, "jk=9")
        val activity = Robolectric.buildActivity(ExternalActivity::class.java, start).setup().get()
        val web = shadowOf(activity.findViewById<android.webkit.WebView>(R.id.externalWebView))
        assertEquals("https://careers.example/apply", web.lastLoadedUrl)
        val client = web.webViewClient as ExternalWebViewClient
        client.onPageStarted(activity.findViewById(R.id.externalWebView), "https://careers.example/apply", null)
        // Once the page starts, the action bar title shows only the host of the external page.
        assertEquals("careers.example", activity.actionBar!!.title)
        client.onPageFinished(activity.findViewById(R.id.externalWebView), "https://careers.example/apply")
        // The script is injected after onPageFinished, once it has been fetched, so the
        // javascript: load is polled for.
        eventually { assertTrue(web.lastLoadedUrl?.startsWith("javascript:") == true) }
        // The injected code first sets window.jsmExternal with the params string "jk=9" parsed
        // into {"jk":"9"}. The script request carries the same params as its query.
        assertTrue(web.lastLoadedUrl.startsWith("javascript:window.jsmExternal = {params: {\"jk\":\"9\"}"))
        assertEquals("jk=9", server.await("/m/app/external.js").first().query)
        // the next page waits for its own script; the last page's is not injected into it
        val view = activity.findViewById<android.webkit.WebView>(R.id.externalWebView)
        view.loadUrl("https://careers.example/step2")
        client.onPageStarted(view, "https://careers.example/step2", null)
        client.onPageFinished(view, "https://careers.example/step2")
        // Right after step2 finishes, the last load is still the step2 URL itself, so no
        // javascript: load followed.
        assertEquals("https://careers.example/step2", web.lastLoadedUrl)
        shadowOf(activity.application).checkActivities(true) // a scheme no app opens is dropped
        // The external client also reports an unresolvable scheme as handled.
        assertTrue(client.shouldOverrideUrlLoading(view, "nosuchapp:open"))

        val chrome = web.webChromeClient as WebChromeClientBase
        // Without a user gesture the external chrome client refuses the window.
        assertFalse(chrome.onCreateWindow(null, false, false, Message.obtain()))
        val transport = android.webkit.WebView(activity).WebViewTransport()
        // With a gesture and a message that carries a WebViewTransport, the window is accepted and
        // shown in a sub-window with a close control.
        assertTrue(chrome.onCreateWindow(null, false, true, Message.obtain(android.os.Handler(android.os.Looper.getMainLooper()), 0, transport)))
        assertTrue(activity.findViewById<android.view.View>(R.id.subwindow_close) != null)
        // Back closes the sub-window first, which removes its subwindow_close view.
        activity.onBackPressed()
        assertEquals(null, activity.findViewById<android.view.View>(R.id.subwindow_close))
    }
}
