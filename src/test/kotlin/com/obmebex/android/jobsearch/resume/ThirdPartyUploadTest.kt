package com.obmebex.android.jobsearch.resume

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import com.dropbox.chooser.android.DbxChooser
import com.google.android.gms.drive.DriveId
import com.obmebex.android.jobsearch.MainActivity
import com.obmebex.android.jobsearch.ServerConfig
import com.obmebex.android.jobsearch.web.idle
import com.obmebex.android.jobsearch.web.startShell
import com.obmebex.android.jobsearch.web.web
import com.obmebex.standin.StandInServer
import com.obmebex.standin.drive.StandInDrive
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThirdPartyUploadTest {
    private val server = StandInServer.start()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /** The JSON the app hands the page's [callback], waiting up to 5 s for background work. */
    private fun MainActivity.sentTo(callback: String): JSONObject {
        val end = System.currentTimeMillis() + 5000
        while (web().lastLoadedUrl?.startsWith("javascript:$callback(") != true && System.currentTimeMillis() < end) {
            Thread.sleep(20); idle()
        }
        val arg = web().lastLoadedUrl.removePrefix("javascript:$callback(").removeSuffix(")")
        return JSONObject(JSONTokener(arg).nextValue() as String)
    }

    @Test
    fun aFileFromDropboxGoesToThePagesCallback() {
        val shell = startShell(server)
        assertTrue(shell.web().webViewClient.shouldOverrideUrlLoading(shell.indeedWebView, "${server.baseUrl}/m/INDEED/dropbox?callback=gotFile"))
        val chooser = shadowOf(shell).nextStartedActivityForResult
        assertEquals(3, chooser.requestCode)
        assertEquals("DIRECT_LINK", chooser.intent.getStringExtra(DbxChooser.EXTRA_RESULT_TYPE))
        val file = Bundle().apply {
            putParcelable("uri", Uri.parse("https://dl.dropbox.example/cv.pdf")); putString("name", "cv.pdf"); putLong("bytes", 2048)
        }
        shadowOf(shell).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra(DbxChooser.EXTRA_CHOOSER_RESULTS, arrayOf<Parcelable>(file)))
        val sent = shell.sentTo("gotFile")
        assertEquals(listOf(2048, "cv.pdf", "https://dl.dropbox.example/cv.pdf"), listOf(sent.getInt("bytes"), sent.getString("name"), sent.getString("link")))
    }

    @Test
    fun aFileFromGoogleDriveGoesToThePagesCallbackWithTheServerEncryptedToken() {
        ServerConfig(context).setApiServerOverride(server.baseUrl)
        val account = Account("me@example.com", "com.google")
        shadowOf(AccountManager.get(context)).addAccount(account)
        AccountManager.get(context).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive.readonly", "plain-token")
        StandInDrive.add("drive-1", "cv.pdf", "application/pdf", 4096, "https://drive.example/cv.pdf")
        val shell = startShell(server)
        assertTrue(shell.web().webViewClient.shouldOverrideUrlLoading(shell.indeedWebView, "${server.baseUrl}/m/INDEED/googleDrive?callback=gotDrive"))
        val accountPicker = shadowOf(shell).nextStartedActivityForResult
        assertEquals(6, accountPicker.requestCode)
        shadowOf(shell).receiveResult(accountPicker.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"))
        idle()
        assertEquals(5, shadowOf(shell).lastIntentSenderRequest.requestCode)
        shadowOf(shell).callOnActivityResult(5, Activity.RESULT_OK, Intent().putExtra("response_drive_id", DriveId("drive-1")))
        val sent = shell.sentTo("gotDrive")
        assertEquals("drive-1|cv.pdf|4096|application/pdf|https://drive.example/cv.pdf",
            listOf("driveID", "name", "bytes", "mimeType", "link").joinToString("|") { sent.getString(it) })
        assertEquals("gdriveToken=plain-token", server.requests("/indeedapply/tokenencryption").single().body)
        assertNotEquals("plain-token", sent.getString("token"))
        assertTrue(sent.getString("token").length > 20)
    }
}
