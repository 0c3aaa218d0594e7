/*
 * Robolectric tests for the resume paths between the app and the site's pages. They cover
 * downloading a chosen file into the app's resume folder and returning it as a content URI, the
 * one-row resume provider, and the cookie-carrying log pings. They also cover the preview activity
 * between the site's file input and the document picker, and the Dropbox and Google Drive choosers
 * whose results reach the page's JavaScript callback. A StandInServer starts with each test
 * instance and, together with the web shell, is stopped after each test. chooseWith and fetch
 * drive ResumeUploadActivity until it finishes, pick answers the preview's picker, and the
 * MainActivity extensions open a chooser route and read back the JSON sent to the callback.
 */
package com.obmebex.android.jobsearch.resume

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import appstate.AppState
import com.dropbox.chooser.android.DbxChooser
import com.google.android.gms.drive.DriveId
import com.obmebex.android.jobsearch.HomepagePrefs
import com.obmebex.android.jobsearch.MainActivity
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.ServerConfig
import com.obmebex.android.jobsearch.await
import com.obmebex.android.jobsearch.clickText
import com.obmebex.android.jobsearch.eventually
import com.obmebex.android.jobsearch.fileChooserParams
import com.obmebex.android.jobsearch.idle
import com.obmebex.android.jobsearch.resume.upload.LogFileUploadTask
import com.obmebex.android.jobsearch.resume.upload.ResumeUploadActivity
import com.obmebex.android.jobsearch.resume.upload.RetrieveFileTask
import com.obmebex.android.jobsearch.resume.upload.RpcLoggerTask
import com.obmebex.android.jobsearch.resume.upload.db.ResumeContentProvider
import com.obmebex.android.jobsearch.resumepreview.ResumePreviewActivity
import com.obmebex.android.jobsearch.resumepreview.ResumePreviewUtils.canPreview
import com.obmebex.android.jobsearch.thirdparty.upload.GoogleDriveManager
import com.obmebex.android.jobsearch.visibleTexts
import com.obmebex.android.jobsearch.web.closeShell
import com.obmebex.android.jobsearch.web.startShell
import com.obmebex.android.jobsearch.web.web
import com.obmebex.android.jobsearch.webview.IndeedWebView
import com.obmebex.standin.StandInServer
import com.obmebex.standin.drive.StandInDrive
import com.wlappdebug.config.RemoteConfig
import common.ResumePreviewPrefs
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ResumeUploadTest {
    /**
     * Started in a field initializer, so each test instance gets a fresh server; stop() ends it.
     */
    private val server = StandInServer.start()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The accept list of the site's resume input, shared by the preview tests and the canPreview
     * checks.
     */
    private val resumeInput = fileChooserParams(".pdf", ".txt", ".doc", ".docx", ".rtf")

    init { // FileProvider caches its roots statically, but each test has its own files folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stop() {
        closeShell()
        server.stop()
    }

    /** Starts the chooser as the upload chooser does and follows the page's fileChosen [link] until it ends. */
    private fun chooseWith(link: String): ResumeUploadActivity {
        // Points the mobile home at the server, which is why the web view is expected to start at
        // the server's chooseFile page.
        HomepagePrefs(context).setMobileHomeOverride(server.baseUrl)
        val intent = Intent(Intent.ACTION_GET_CONTENT).setClass(context, ResumeUploadActivity::class.java).putExtra("com.obmebex.android.indeedApp", true)
        val activity = Robolectric.buildActivity(ResumeUploadActivity::class.java, intent).setup().get()
        val web = activity.findViewById<IndeedWebView>(R.id.resumeNotIndeedEdit)
        assertEquals("${server.baseUrl}/INDEED/chooseFile", shadowOf(web).lastLoadedUrl)
        // Returning true means the client takes the fileChosen link itself instead of loading it.
        // The activity is then expected to finish on its own.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, server.baseUrl + link))
        eventually { assertTrue(activity.isFinishing) }
        return activity
    }

    /** Runs a chooser's download of [url] with [cookie], under the passed [name] or else the site's; the chooser's result. */
    private fun fetch(url: String, cookie: String, name: String?) = Robolectric.buildActivity(ResumeUploadActivity::class.java).setup().get().let {
        // Starts a bare ResumeUploadActivity and runs the download task on it directly, with no
        // page involved. The activity must finish, and its shadow then exposes the result code and
        // intent.
        RetrieveFileTask(it, cookie, name).execute(URL(url))
        eventually { assertTrue(it.isFinishing) }
        shadowOf(it)
    }

    @Test
    fun aResumeStoredOnTheSiteIsDownloadedWithTheSessionAndReturnedAsAReadableFile() {
        // The site's session cookie. Both the upload below and the chooser's download are expected
        // to use SESSION=s1.
        CookieManager.getInstance().setCookie(server.baseUrl, "SESSION=s1")
        (URL("${server.baseUrl}/resumes/file?name=Ada+CV+2024.pdf").openConnection() as HttpURLConnection).run {
            // Stores the resume on the server under the same session before any choice is made;
            // 200 confirms it was kept.
            requestMethod = "POST"; doOutput = true; setRequestProperty("Cookie", "SESSION=s1")
            outputStream.use { it.write("%PDF-1.4 my resume".toByteArray()) }; assertEquals(200, responseCode)
        }
        // The url parameter is percent-encoded so its own query, the name plus a random value,
        // stays inside one parameter. The filename parameter gives the name the file is saved
        // under.
        val result = shadowOf(chooseWith("/m/INDEED/fileChosen?filename=Ada+CV+2024.pdf&url=${server.baseUrl}/resumes/file%3Fname%3DAda%2BCV%2B2024.pdf%26random%3D7"))
        // The download carried the session taken from CookieManager.
        assertEquals("SESSION=s1", server.requests("/resumes/file").last().headers["cookie"])
        // The plus signs in filename became spaces, written as %20 in a URI under the app's
        // FileProvider authority.
        assertEquals("content://com.obmebex.android.jobsearch/resume/Ada%20CV%202024.pdf", result.resultIntent.data.toString())
        // The caller gets RESULT_OK together with read permission on that URI.
        assertEquals(Activity.RESULT_OK to Intent.FLAG_GRANT_READ_URI_PERMISSION, result.resultCode to result.resultIntent.flags)
        assertEquals("%PDF-1.4 my resume", File(context.filesDir, "resume/Ada CV 2024.pdf").readText())
        // without a passed name the file takes the site's; an answer that is no file cancels
        val file = "${server.baseUrl}/resumes/file?name=Ada+CV+2024.pdf"
        assertEquals("content://com.obmebex.android.jobsearch/resume/Ada%20CV%202024.pdf", fetch(file, "SESSION=s1", null).resultIntent.data.toString())
        // With SESSION=s2 instead of the s1 the file was posted under, both a null name and an
        // explicit name end in RESULT_CANCELED.
        assertEquals(List(2) { Activity.RESULT_CANCELED }, listOf(null, "gone.pdf").map { fetch(file, "SESSION=s2", it).resultCode })
        // a name outside the resume folder cancels before any download
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooseWith("/m/INDEED/fileChosen?filename=..%2Fx.pdf&url=/x%3Fa%3D1")).resultCode)
    }

    @Test
    fun theResumeProviderKeepsOneResumeAndOpensItReadOnly() {
        // Set up under the rcp authority, which the returned URIs carry.
        val provider = Robolectric.setupContentProvider(ResumeContentProvider::class.java, "com.obmebex.android.jobsearch.rcp")
        val uris = listOf("a.pdf", "b.pdf").map { name ->
            val path = File(context.filesDir, name).apply { writeText("resume $name") }.path
            provider.insert(ResumeContentProvider.CONTENT_URI, ContentValues().apply {
                put("_data", path); put("_display_name", name); put("mime_type", "application/pdf")
            }).toString()
        }
        // Both inserts return row 1: the second resume takes the place of the first instead of
        // adding a row.
        assertEquals(List(2) { "content://com.obmebex.android.jobsearch.rcp/resume/1" }, uris)
        provider.query(ResumeContentProvider.CONTENT_URI, arrayOf("_display_name"), null, null, null)!!.use {
            // Only one row remains, and its display name is b.pdf.
            assertEquals(1, it.count); it.moveToFirst(); assertEquals("b.pdf", it.getString(0))
        }
        // The first insert's URI now opens the second file's content, even with mode rw requested.
        assertEquals("resume b.pdf", FileInputStream(provider.openFile(Uri.parse(uris[0]), "rw")!!.fileDescriptor).reader().readText())
    }

    @Test
    fun theCookieLogPingsPostToTheSiteWithTheCookies() {
        // get() blocks for the task's result, which is the HTTP status of the POST.
        assertEquals(200, LogFileUploadTask("SESSION=s1").execute(URL("${server.baseUrl}/m/rpc/log/fileUpload")).get())
        assertEquals(200, RpcLoggerTask("SESSION=s1").execute("${server.baseUrl}/m/rpc/log/upload").get())
        // await waits for each path's request, so the header and method checks see requests that
        // were actually made.
        assertEquals("SESSION=s1", server.await("/m/rpc/log/fileUpload").first().headers["cookie"])
        assertEquals("POST", server.await("/m/rpc/log/upload").first().method)
    }

    /** Answers the preview's document picker with the user's document [name]. */
    private fun pick(preview: Activity, name: String, mime: String): Uri {
        // MimeTypeMap lookups for this extension now return mime. substringAfter takes everything
        // after the first dot.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(name.substringAfter('.'), mime)
        // Every pick writes the same bytes under filesDir/resume, so cases differ only by name and
        // mapped type. getUriForFile succeeds only because this folder lies under a FileProvider
        // root.
        val file = File(context.filesDir, "resume/$name").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4") }
        val uri = FileProvider.getUriForFile(context, "com.obmebex.android.jobsearch", file)
        // The preview must already have started the picker. This takes that request from the
        // shadow's queue and checks it is an open-document request.
        val picker = shadowOf(preview).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // Delivers the picked URI as the user's choice, and idle lets the preview act on it.
        shadowOf(preview).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        return uri
    }

    @Test
    fun theSitesResumeInputPreviewsThePickedPdfAndHandsItToThePage() {
        val shell = startShell(server)
        shell.indeedWebView.loadUrl("${server.baseUrl}/m/indeedapply/form")
        var chosen: Array<Uri>? = null
        // The lambda is the file chooser callback, and chosen records the URIs the shell hands
        // back.
        shell.web().webChromeClient.onShowFileChooser(shell.indeedWebView, { chosen = it }, resumeInput)
        val started = shadowOf(shell).nextStartedActivityForResult
        // The preview is built from the very intent the shell started, so its result can be fed
        // back to the shell.
        val preview = Robolectric.buildActivity(ResumePreviewActivity::class.java, started.intent).setup().get()
        idle()
        val resume = pick(preview, "cv.pdf", "application/pdf")
        assertTrue(visibleTexts(preview.window.decorView).containsAll(listOf("cv.pdf", "Upload this resume")))
        clickText(preview.window.decorView, "Upload this resume")
        val result = shadowOf(preview)
        // The result intent is marked sawResumePreview under FILE_CHOOSER_EXTRAS_KEY.
        assertEquals("sawResumePreview", result.resultIntent.getStringExtra("FILE_CHOOSER_EXTRAS_KEY"))
        shadowOf(shell).receiveResult(started.intent, result.resultCode, result.resultIntent)
        // The page receives exactly one URI, and it is the picked file.
        assertEquals(resume, chosen!!.single())
    }

    @Test
    fun aFileThatIsNoResumeAsksAgainAndAFailedReturnGivesCode23() {
        // A remote config flag read by the preview. With it set, the test expects returning an
        // accepted file to fail.
        context.getSharedPreferences(RemoteConfig.PREFS, 0).edit().putString("resumePreview.forceReturnUriException", "true").commit()
        val preview = Robolectric.buildActivity(ResumePreviewActivity::class.java, ResumePreviewActivity.createIntent(context, resumeInput, null)).setup().get()
        idle()
        // png is not in the input's accept list, so the preview offers Choose another file.
        pick(preview, "photo.png", "image/png")
        clickText(preview.window.decorView, "Choose another file")
        pick(preview, "cv.txt", "text/plain")
        // The txt pick is accepted, but the forced failure ends the preview with code 23 and
        // leaves an error in AppState.
        assertEquals(23, shadowOf(preview).resultCode)
        assertNotNull(AppState.getFileChooserError())
    }

    @Test
    fun thePreviewIsOfferedOnTheSitesResumeFormsAtMostOnceIn14Days() {
        HomepagePrefs(context).setMobileHomeOverride(server.baseUrl)
        val apply = "${server.baseUrl}/m/indeedapply/form"
        val types = resumeInput.acceptTypes
        // Each pair is a page URL and an accept list. Only the first is expected to allow a
        // preview: the jobs page, another host, a pdf-only list and a null URL are all refused.
        val offered = listOf(apply to types, "${server.baseUrl}/m/jobs" to types, "https://other.example/indeedapply" to types,
            apply to arrayOf(".pdf"), null to types).map { (url, accept) -> canPreview(url, accept) }
        assertEquals(listOf(true, false, false, false, false), offered)
        // This runs after the offered list, which therefore saw no last-open time set by this
        // test. 86,400,000 ms is one day, so 13 days back is 1,123,200,000 ms, which refuses, and
        // 15 days back allows a preview again.
        val afterDays = listOf(13, 15).map { days ->
            ResumePreviewPrefs.setLastOpenedMillis(System.currentTimeMillis() - days * 86_400_000L)
            canPreview(apply, types)
        }
        assertEquals(listOf(false, true), afterDays)
    }

    /** Opens the site's [route] link as the page does; the picker the app starts. */
    private fun MainActivity.open(route: String): Intent {
        // The route link carries callback=got, the function name sent() looks for.
        web().webViewClient.shouldOverrideUrlLoading(indeedWebView, "${server.baseUrl}/m/INDEED/$route?callback=got")
        // The test expects request code 3 for Dropbox and 6 for the other routes.
        return shadowOf(this).nextStartedActivityForResult.also { assertEquals(if (route == "dropbox") 3 else 6, it.requestCode) }.intent
    }

    /** The [keys] of the JSON the app hands the page's callback. */
    private fun MainActivity.sent(vararg keys: String): String {
        // The page callback arrives as a javascript: URL loaded into the web view.
        eventually { assertTrue(web().lastLoadedUrl.startsWith("javascript:got(")) }
        // The argument is a JSON string literal that holds JSON, so it is read once as a String
        // and then parsed as an object.
        val json = JSONObject(JSONTokener(web().lastLoadedUrl.removePrefix("javascript:got(").removeSuffix(")")).nextValue() as String)
        // Values are joined with | in the order of keys; a missing key makes getString throw.
        return keys.joinToString("|") { json.getString(it) }
    }

    @Test
    fun aFileFromDropboxGoesToThePagesCallback() {
        val shell = startShell(server)
        val chooser = shell.open("dropbox")
        // The Dropbox chooser is asked for direct links.
        assertEquals("DIRECT_LINK", chooser.getStringExtra(DbxChooser.EXTRA_LINK_KIND))
        val file = Intent(null, Uri.parse("https://dl.example/cv.pdf")).putExtra(DbxChooser.EXTRA_NAME, "cv.pdf").putExtra(DbxChooser.EXTRA_SIZE, 2048L)
        shadowOf(shell).receiveResult(chooser, Activity.RESULT_OK, file)
        // The size 2048 comes back as bytes, with the name, and with the intent's data URI as
        // link.
        assertEquals("2048|cv.pdf|https://dl.example/cv.pdf", shell.sent("bytes", "name", "link"))
    }

    @Test
    fun aFileFromGoogleDriveGoesToThePagesCallbackWithTheServerEncryptedToken() {
        // The Drive file whose id, name, type, size and link the callback must carry.
        StandInDrive.add("drive-1", "cv.pdf", "application/pdf", 4096, "https://drive.example/cv.pdf")
        val shell = startShell(server)
        // The token encryption request reaches the server through this override.
        ServerConfig(shell).setApiServerOverride(server.baseUrl)
        val account = Account("me@example.com", "com.google")
        shadowOf(AccountManager.get(shell)).addAccount(account)
        // The token cached for the read-only Drive scope, which the app is expected to send for
        // encryption.
        AccountManager.get(shell).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive.readonly", "plain-token")
        // Answers the account picker with the added account's name.
        shadowOf(shell).receiveResult(shell.open("googleDrive"), Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name))
        // The app then launches an intent sender, which the test expects under request code 5 and
        // answers below with a DriveId.
        eventually { assertEquals(5, shadowOf(shell).lastIntentSenderRequest?.requestCode) }
        shadowOf(shell).callOnActivityResult(5, Activity.RESULT_OK, Intent().putExtra("response_drive_id", DriveId("drive-1")))
        assertEquals("drive-1|cv.pdf|4096|application/pdf|https://drive.example/cv.pdf", shell.sent("driveID", "name", "bytes", "mimeType", "link"))
        // The plain token was posted exactly once, as gdriveToken.
        assertEquals("gdriveToken=plain-token", server.requests("/indeedapply/tokenencryption").single().body)
        // The callback carries the server's answer, not the plain token.
        assertNotEquals("plain-token", shell.sent("token"))
        // with the encryption server out of reach the file is not handed over and the user is told
        server.stop()
        // The same Drive result is delivered again, this time with the server stopped.
        shadowOf(shell).callOnActivityResult(5, Activity.RESULT_OK, Intent().putExtra("response_drive_id", DriveId("drive-1")))
        eventually { assertEquals("The file could not be opened.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()) }
        // a manager asked before it has looked for Play services neither prompts nor offers Drive
        val fresh = GoogleDriveManager(shell, shell.indeedWebView, HomepagePrefs(shell))
        fresh.promptUserForGooglePlayServices(shell)
        assertFalse(fresh.isGooglePlayServicesAvailable)
    }
}
