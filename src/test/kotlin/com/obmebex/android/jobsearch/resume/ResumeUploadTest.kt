package com.obmebex.android.jobsearch.resume

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.webkit.CookieManager
import com.obmebex.android.jobsearch.HomepagePrefs
import com.obmebex.android.jobsearch.resume.upload.LogFileUploadTask
import com.obmebex.android.jobsearch.resume.upload.ResumeUploadActivity
import com.obmebex.android.jobsearch.resume.upload.RpcLoggerTask
import com.obmebex.android.jobsearch.resume.upload.db.ResumeContentProvider
import com.obmebex.android.jobsearch.web.await
import com.obmebex.android.jobsearch.web.idle
import com.obmebex.android.jobsearch.webview.IndeedWebView
import com.obmebex.android.jobsearch.R
import com.obmebex.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ResumeUploadTest {
    private val server = StandInServer.start()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /** Signs the web view in (the session cookie) and stores [name] among the session's resumes. */
    private fun storeResume(name: String, content: String) {
        CookieManager.getInstance().setCookie(server.baseUrl, "SESSION=s1")
        val post = URL("${server.baseUrl}/INDEED/resumeFile?name=$name").openConnection() as HttpURLConnection
        post.requestMethod = "POST"; post.doOutput = true; post.setRequestProperty("Cookie", "SESSION=s1")
        post.outputStream.use { it.write(content.toByteArray()) }
        assertEquals(200, post.responseCode)
    }

    private fun startChooser(): ResumeUploadActivity {
        HomepagePrefs(context).setMobileHomeOverride(server.baseUrl)
        val intent = Intent(Intent.ACTION_GET_CONTENT).setClass(context, ResumeUploadActivity::class.java)
            .putExtra("com.obmebex.android.indeedApp", true)
        return Robolectric.buildActivity(ResumeUploadActivity::class.java, intent).setup().get()
    }

    /** The page's redirect to [fileChosen], then the download until the activity ends. */
    private fun choose(activity: ResumeUploadActivity, fileChosen: String) {
        val web = activity.findViewById<IndeedWebView>(R.id.resumeNotIndeedEdit)
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, fileChosen))
        val end = System.currentTimeMillis() + 5000
        while (!activity.isFinishing && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
    }

    @Test
    fun picksAStoredResumeFromTheSiteAndReturnsItAsAReadableFile() {
        storeResume("cv.pdf", "%PDF-1.4 my resume")
        val activity = startChooser()
        val web = activity.findViewById<IndeedWebView>(R.id.resumeNotIndeedEdit)
        assertEquals("${server.baseUrl}/INDEED/chooseFile", shadowOf(web).lastLoadedUrl)
        assertTrue(web.isResumeUpload)
        // the chooser page (as the web view gets it with its cookies) links the stored resume
        val page = (URL("${server.baseUrl}/INDEED/chooseFile").openConnection() as HttpURLConnection)
            .apply { setRequestProperty("Cookie", "SESSION=s1") }.inputStream.reader().readText()
        val link = Regex("href=\"([^\"]+)\"").find(page)!!.groupValues[1].replace("&amp;", "&")
        choose(activity, server.baseUrl + link)
        assertEquals("SESSION=s1", server.requests("/INDEED/resumeFile").last().headers["cookie"])
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("content://com.obmebex.android.jobsearch/resume/cv.pdf", result.resultIntent.data.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, result.resultIntent.flags)
        assertEquals("%PDF-1.4 my resume", File(context.filesDir, "resume/cv.pdf").readText())
    }

    @Test
    fun aNameOutsideTheResumeFolderOrAFailedDownloadCancels() {
        storeResume("cv.pdf", "x")
        val escaping = startChooser()
        choose(escaping, "${server.baseUrl}/m/INDEED/fileChosen?filename=..%2Fx.pdf&url=${server.baseUrl}/INDEED/resumeFile%3Fname%3Dcv.pdf")
        assertEquals(Activity.RESULT_CANCELED, shadowOf(escaping).resultCode)
        assertTrue(server.requests("/INDEED/resumeFile").none { it.method == "GET" })
        val missing = startChooser()
        choose(missing, "${server.baseUrl}/m/INDEED/fileChosen?filename=gone.pdf&url=${server.baseUrl}/INDEED/resumeFile%3Fname%3Dgone.pdf")
        assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).resultCode)
        assertEquals(null, shadowOf(missing).resultIntent)
    }

    @Test
    fun theResumeProviderKeepsOneResumeAndOpensItReadOnly() {
        val provider = Robolectric.setupContentProvider(ResumeContentProvider::class.java, "com.obmebex.android.jobsearch.rcp")
        try {
            provider.openFile(ResumeContentProvider.CONTENT_URI, "r")
            throw AssertionError("opened without a stored resume")
        } catch (expected: FileNotFoundException) {
        }
        val files = File(context.filesDir, "resume").apply { mkdirs() }
        fun values(name: String) = ContentValues().apply {
            put("_data", File(files, name).apply { writeText("resume $name") }.path)
            put("_display_name", name); put("mime_type", "application/pdf")
        }
        assertEquals("content://com.obmebex.android.jobsearch.rcp/resume/1", provider.insert(ResumeContentProvider.CONTENT_URI, values("a.pdf")).toString())
        assertEquals("content://com.obmebex.android.jobsearch.rcp/resume/1", provider.insert(ResumeContentProvider.CONTENT_URI, values("b.pdf")).toString())
        provider.query(ResumeContentProvider.CONTENT_URI, arrayOf("_display_name"), null, null, null)!!.use {
            assertEquals(1, it.count); it.moveToFirst(); assertEquals("b.pdf", it.getString(0))
        }
        val fd = provider.openFile(Uri("content://com.obmebex.android.jobsearch.rcp/resume/1"), "rw")!!
        assertEquals("resume b.pdf", java.io.FileInputStream(fd.fileDescriptor).reader().readText())
    }

    @Test
    fun theCookieLogPingsPostToTheSiteWithTheCookies() {
        assertEquals(200, LogFileUploadTask("SESSION=s1").execute(URL("${server.baseUrl}/m/rpc/log/fileUpload")).get())
        assertEquals(200, RpcLoggerTask("SESSION=s1").execute("${server.baseUrl}/m/rpc/log/upload").get())
        assertEquals("SESSION=s1", server.await("/m/rpc/log/fileUpload").headers["cookie"])
        assertEquals("POST", server.await("/m/rpc/log/upload").method)
        assertEquals(-1, RpcLoggerTask("").execute("http://127.0.0.1:1/m/rpc/log/upload").get())
    }

    private fun Uri(s: String) = android.net.Uri.parse(s)
}
