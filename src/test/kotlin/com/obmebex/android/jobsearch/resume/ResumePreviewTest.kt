package com.obmebex.android.jobsearch.resume

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import androidx.core.content.FileProvider
import appstate.AppState
import com.obmebex.android.jobsearch.HomepagePrefs
import com.obmebex.android.jobsearch.clickText
import com.obmebex.android.jobsearch.resumepreview.ResumePreviewActivity
import com.obmebex.android.jobsearch.resumepreview.ResumePreviewUtils
import com.obmebex.android.jobsearch.visibleTexts
import com.obmebex.android.jobsearch.web.idle
import com.obmebex.android.jobsearch.web.startShell
import com.obmebex.android.jobsearch.web.web
import com.obmebex.standin.StandInServer
import com.wlappdebug.config.RemoteConfig
import common.Clock
import common.ResumePreviewPrefs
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
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ResumePreviewTest {
    private val server = StandInServer.start()
    private val context = RuntimeEnvironment.getApplication()
    private val resumeTypes = arrayOf(".pdf", ".txt", ".doc", ".docx", ".rtf")

    @After
    fun stop() = server.stop()

    private fun params(vararg types: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /** A document the user has, as a document provider hands it out. */
    private fun document(name: String, mime: String): Uri {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(name.substringAfter('.'), mime)
        val file = File(context.filesDir, "resume/$name").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4") }
        return FileProvider.getUriForFile(context, "com.obmebex.android.jobsearch", file)
    }

    /** Answers the preview's document picker with [uri]. */
    private fun pick(preview: Activity, uri: Uri) {
        val picker = shadowOf(preview).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(preview).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    @Test
    fun theSitesResumeInputPreviewsThePickedPdfAndHandsItToThePage() {
        val shell = startShell(server)
        val resume = document("cv.pdf", "application/pdf")
        shell.indeedWebView.loadUrl("${server.baseUrl}/m/indeedapply/form")
        var chosen: Array<Uri>? = null
        shell.web().webChromeClient.onShowFileChooser(shell.indeedWebView, { chosen = it }, params(*resumeTypes))
        val started = shadowOf(shell).nextStartedActivityForResult
        assertEquals(ResumePreviewActivity::class.java.name, started.intent.component!!.className)
        assertEquals(1, started.requestCode)

        val preview = Robolectric.buildActivity(ResumePreviewActivity::class.java, started.intent).setup().get()
        idle()
        pick(preview, resume)
        val texts = visibleTexts(preview.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("cv.pdf", "Upload this resume")))
        clickText(preview.window.decorView, "Upload this resume")
        val result = shadowOf(preview)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("sawResumePreview", result.resultIntent.getStringExtra("FILE_CHOOSER_EXTRAS_KEY"))

        shadowOf(shell).receiveResult(started.intent, result.resultCode, result.resultIntent)
        idle()
        assertEquals(resume, chosen!!.single())
        // opened just now, so the next resume input gets the plain chooser
        shell.web().webChromeClient.onShowFileChooser(shell.indeedWebView, { }, params(*resumeTypes))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(shell).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun aFileThatIsNoResumeAsksAgainAndAFailedReturnGivesCode23() {
        RemoteConfig(context).update(mapOf("resumePreview.forceReturnUriException" to "true"))
        val intent = ResumePreviewActivity.createIntent(context, params(*resumeTypes), null)
        val preview = Robolectric.buildActivity(ResumePreviewActivity::class.java, intent).setup().get()
        idle()
        pick(preview, document("photo.png", "image/png"))
        assertTrue(visibleTexts(preview.window.decorView).contains("Choose another file"))
        clickText(preview.window.decorView, "Choose another file")
        pick(preview, document("cv.txt", "text/plain"))
        assertEquals(23, shadowOf(preview).resultCode)
        assertNotNull(AppState.getFileChooserError())
    }

    @Test
    fun thePreviewIsOfferedOnTheSitesResumeFormsAtMostOnceIn14Days() {
        HomepagePrefs(context).setMobileHomeOverride(server.baseUrl)
        val apply = "${server.baseUrl}/m/indeedapply/form"
        assertTrue(ResumePreviewUtils.canPreview(apply, resumeTypes))
        assertFalse(ResumePreviewUtils.canPreview("${server.baseUrl}/m/jobs", resumeTypes))
        assertFalse(ResumePreviewUtils.canPreview("https://other.example/indeedapply/form", resumeTypes))
        assertFalse(ResumePreviewUtils.canPreview(apply, arrayOf(".pdf")))
        assertFalse(ResumePreviewUtils.canPreview(null, resumeTypes))
        ResumePreviewPrefs.setLastOpenedMillis(Clock.now() - TimeUnit.DAYS.toMillis(13))
        assertFalse(ResumePreviewUtils.canPreview(apply, resumeTypes))
        ResumePreviewPrefs.setLastOpenedMillis(Clock.now() - TimeUnit.DAYS.toMillis(15))
        assertTrue(ResumePreviewUtils.canPreview(apply, resumeTypes))
        assertEquals(listOf("SOURCE_APPLY", "SOURCE_OTHER", "SOURCE_UNKNOWN"),
            listOf(apply, "https://other.example/x", null).map { ResumePreviewUtils.getSourceLabel(it) })
    }
}
