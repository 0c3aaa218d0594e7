/*
 * Robolectric tests of the VIP lobby WebView and the screens it leads to: the staging room, the
 * camera permission request, the phone-number page and the survey, plus the standalone lobby,
 * phone-number and survey activities. The page is simulated by calling the JavaScript interface
 * objects that the screens register on the WebView, taken from its shadow. Native screens are
 * driven through visible texts, permission results and lifecycle changes. Results are read from
 * the navigation destination and its arguments, from started intents, from RsvpViewModel, from the
 * posts recorded by PostRecordingWebView and from the inherited server's records.
 */
package com.obmebex.android.jobsearch.vip

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.obmebex.android.jobsearch.LaunchActivity
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.auth.AuthManager
import com.obmebex.android.jobsearch.clickText
import com.obmebex.android.jobsearch.eventually
import com.obmebex.android.jobsearch.home.LaunchNav
import com.obmebex.android.jobsearch.idleFrame
import com.obmebex.android.jobsearch.typeText
import com.obmebex.android.jobsearch.viewsIn
import com.obmebex.android.jobsearch.visibleTexts
import com.obmebex.android.jobsearch.webRequest
import com.obmebex.android.jobsearch.webview.component.AuthTokenComponent
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.standin.vip
import com.twilio.video.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.obmebex.android.jobsearch.vip.vipInterviewRoom.VipInterviewRoomFragmentArgs as ChatRoomArgs

/**
 * PostRecordingWebView replaces the WebView shadow, and each post it receives lands in its posted
 * list as a pair of URL and body.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class VipLobbyTest : VipServerTest() {
    /**
     * A getter, so the application is fetched when used rather than when the test object is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val lobbyUrl get() = "${server.baseUrl}/vip/interviews/rsvp-1/lobby"

    /**
     * Every lobby test starts from the nav_vip graph with the lobby page's URL.
     */
    private fun lobby(): LaunchNav = LaunchNav().open(R.id.nav_vip, bundleOf("vipLobbyUrl" to lobbyUrl))

    /** The page hands the lobby a room link without camera access; the user answers the app's request with [result]. */
    private fun roomLinkWithoutCameraAccessAnswered(result: Int): LaunchNav {
        // Denied first, so that opening a room link makes the app request the camera.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA)
        val launch = lobby()
        (shadowOf(launch.webView()).getJavascriptInterface(VipLobbyJsComponent.INTERFACE_NAME) as VipLobbyJsComponent).openInterviewRoom(roomUrl)
        // Lets the request be made before it is answered.
        idleFrame()
        // Granted in the shadow as well, so a later permission check agrees with the result handed
        // to the activity.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        // The app's request must include the camera, whatever other permissions it asks for.
        assertTrue(android.Manifest.permission.CAMERA in answerPermissionRequest(launch.activity, result))
        idleFrame()
        return launch
    }

    /** Answers the activity's last permission request with [result] for each permission; the permissions it asked for. */
    private fun answerPermissionRequest(activity: Activity, result: Int): Array<String> {
        val request = shadowOf(activity).lastRequestedPermission
        // Every requested permission gets the same result, with the request code the activity
        // used.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        return request.requestedPermissions
    }

    /**
     * The first WebView found under the window's decor view.
     */
    private fun LaunchNav.webView() = viewsIn<WebView>(activity.window.decorView).first()

    @Test
    fun lobbyPageLoadsAndPostsTheSignInTokenToTheTokenUrl() {
        val launch = lobby()
        val webView = launch.webView()
        assertEquals(lobbyUrl, shadowOf(webView).lastLoadedUrl)

        (shadowOf(webView).getJavascriptInterface(AuthTokenComponent.INTERFACE_NAME) as AuthTokenComponent).requestToken(false)
        idleFrame()
        // Sign-in is started for a result, which receiveResult then delivers with the id token.
        val signIn = shadowOf(launch.activity).nextStartedActivityForResult.intent
        assertEquals(AuthManager.ACTION_SIGN_IN, signIn.action)
        shadowOf(launch.activity).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra(AuthManager.EXTRA_ID_TOKEN, "id+tok/1"))
        idleFrame()

        // The last post the WebView received after the token came back.
        val (url, body) = PostRecordingWebView.posted.last()
        assertEquals(app.getString(R.string.vip_token_post_url), url)
        // The body is form-encoded: in "id+tok/1" the '+' becomes %2B and the '/' becomes %2F,
        // giving "id%2Btok%2F1", and the lobby URL follows under preExtRedirectUrl.
        assertEquals("token=id%2Btok%2F1&preExtRedirectUrl=" + Uri.encode(lobbyUrl), body)
    }

    @Test
    fun participantFromThePageOpensTheStagingRoomAndARoomLinkTheInterviewRoom() {
        val launch = lobby()
        (shadowOf(launch.webView()).getJavascriptInterface(VipLobbyJsComponent.INTERFACE_NAME) as VipLobbyJsComponent).openStagingRoom("p1")
        idleFrame()
        assertEquals(R.id.vipStagingRoomFragment, launch.nav.currentDestination!!.id)
        assertEquals("p1", launch.args().getString("vipStagingRoomParticipantId"))
        // The page never passes "rsvp-1"; among the test's inputs it appears only in lobbyUrl.
        assertEquals("rsvp-1", launch.args().getString("vipRsvpUuid"))

        launch.nav.popBackStack()
        idleFrame()
        // Coming back to the lobby must leave exactly one VipLobbyJsComponent on the WebView, not
        // one more for each time it is shown.
        assertEquals(1, (launch.webView() as ModalWebview).components.count { it is VipLobbyJsComponent })
        (shadowOf(launch.webView()).getJavascriptInterface(VipLobbyJsComponent.INTERFACE_NAME) as VipLobbyJsComponent).openInterviewRoom(roomUrl)
        idleFrame()
        assertEquals(R.id.vipInterviewRoomFragment, launch.nav.currentDestination!!.id)
        assertEquals("p1", launch.args().getString("vipParticipantId"))
        assertEquals(roomUrl, launch.args().getString("vipInterviewRoomUrl"))
    }

    @Test
    fun aRoomLinkWithoutCameraAccessAsksForItAndARefusalOffersTheSettings() {
        val launch = roomLinkWithoutCameraAccessAnswered(PackageManager.PERMISSION_DENIED)
        // A refusal keeps the lobby on screen and offers the system settings.
        assertEquals(R.id.vipLobbyWebView, launch.nav.currentDestination!!.id)
        assertTrue("Open settings" in visibleTexts(launch.activity.window.decorView))
    }

    @Test
    fun aRoomLinkWithCameraAccessGrantedOnRequestOpensTheRoomOfTheInterview() {
        val launch = roomLinkWithoutCameraAccessAnswered(PackageManager.PERMISSION_GRANTED)
        // Once access is granted, the same link opens the chat interview room for "p1".
        assertEquals(R.id.vipInterviewRoomFragment, launch.nav.currentDestination!!.id)
        assertEquals(listOf("p1", "rsvp-1"), listOf(launch.args().getString("vipParticipantId"), launch.args().getString("vipRsvpUuid")))
    }

    @Test
    fun stagingRoomPreviewsCameraAndMicrophoneAndContinuesToTheInterviewRoom() {
        val launch = lobby().open(R.id.vipStagingRoomFragment, VipStagingRoomFragmentArgs("p1", "rsvp-1").toBundle())
        // Scoped to the activity, so this is the same view model the staging fragment uses.
        val rsvp = ViewModelProvider(launch.activity)[RsvpViewModel::class.java]
        eventually(::idleFrame) { assertTrue("the room link", rsvp.uiState.isUrlReady) }
        val root = launch.activity.window.decorView
        assertTrue("Check your camera and microphone" in visibleTexts(root))
        // Speakerphone is the audio device chosen by default.
        assertEquals("Speakerphone", rsvp.uiState.selectedAudioDevice?.name)

        // The button's label names the current state, so clicking "Microphone on" mutes.
        clickText(root, "Microphone on")
        assertTrue(rsvp.uiState.isAudioMuted)
        clickText(root, "Continue")
        assertEquals(R.id.vipVideoInterviewRoomFragment, launch.nav.currentDestination!!.id)
        assertEquals(roomUrl, launch.args().getString("vipInterviewRoomUrl"))
        assertEquals("p1", launch.args().getString("vipParticipantId"))
        assertEquals("rsvp-1", launch.args().getString("vipRsvpUuid"))
    }

    @Test
    fun stagingRoomStartsThePreviewWhenAccessIsGrantedInTheSettings() {
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA)
        val launch = lobby().open(R.id.vipStagingRoomFragment, VipStagingRoomFragmentArgs("p1", "rsvp-1").toBundle())
        val root = launch.activity.window.decorView
        clickText(root, "Allow access")
        // The refusal makes the screen show "Open settings".
        answerPermissionRequest(launch.activity, PackageManager.PERMISSION_DENIED)
        idleFrame()
        clickText(root, "Open settings")
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        // back from the settings: the screen pauses and resumes
        val staging = launch.current
        // Coming back from the settings is played out by moving the fragment's maximum lifecycle
        // to STARTED and then to RESUMED, each applied at once by commitNow.
        listOf(Lifecycle.State.STARTED, Lifecycle.State.RESUMED).forEach { staging.parentFragmentManager.beginTransaction().setMaxLifecycle(staging, it).commitNow() }
        idleFrame()
        // Only the visible preview counts, and a mirrored preview is the one expected from the
        // front camera.
        assertTrue("the front camera's (mirrored) preview", viewsIn<VideoView>(root).single().mirror)
    }

    @Test
    fun screensLeftOnTheBackStackOutliveARestoreAndTheNextSave() {
        val controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val nav = (controller.get().supportFragmentManager.findFragmentById(R.id.launchNavHost) as NavHostFragment).navController
        // Five screens are pushed in order, with an idle after each, so every one is on the back
        // stack with its arguments.
        listOf(
            R.id.nav_vip to bundleOf("vipLobbyUrl" to lobbyUrl),
            R.id.vipPhoneNumberWebView to bundleOf("vipPhoneNumberUrl" to "${server.baseUrl}/vip/interviews/rsvp-1/phone", "vipRsvpUuid" to "rsvp-1"),
            R.id.vipStagingRoomFragment to VipStagingRoomFragmentArgs("p1", "rsvp-1").toBundle(),
            R.id.vipInterviewRoomFragment to ChatRoomArgs("p1", roomUrl, "rsvp-1").toBundle(),
            R.id.vipInterviewFeedbackFragment to NextScreenArgs("p1").toBundle(),
        ).forEach { (destination, args) -> nav.navigate(destination, args); idleFrame() }
        // Recreating restores the whole back stack, and saving again must succeed; the test fails
        // only if one of them throws.
        controller.recreate()
        idleFrame()
        controller.pause().stop().saveInstanceState(Bundle())
    }

    @Test
    fun stagingRoomOfAParticipantWithoutARoomShowsTheErrorWithARetry() {
        // "nobody" is a participant for whom the server has no room, yet the link still counts as
        // ready.
        val launch = lobby().open(R.id.vipStagingRoomFragment, VipStagingRoomFragmentArgs("nobody", "rsvp-1").toBundle())
        val rsvp = ViewModelProvider(launch.activity)[RsvpViewModel::class.java]
        eventually(::idleFrame) { assertTrue("the room link", rsvp.uiState.isUrlReady) }
        clickText(launch.activity.window.decorView, "Continue")
        assertEquals(R.id.vipStagingRoomFragment, launch.nav.currentDestination!!.id)
        // Continue keeps the staging room on screen with the error and a retry.
        assertTrue(visibleTexts(launch.activity.window.decorView).containsAll(listOf("Your interview room is not ready yet.", "Try again")))
    }

    @Test
    fun lobbyActivityPreviewsAndOpensThePhoneNumberPageWithTheRoomLink() {
        val intent = Intent(app, VipLobbyActivity::class.java).putExtra(VipLobbyActivity.PARTICIPANT_ID, "p1")
        val activity = Robolectric.buildActivity(VipLobbyActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        assertTrue("Check your camera and microphone" in visibleTexts(root))
        // The click is repeated until an activity starts, because the room link may arrive after
        // the first click.
        eventually(::idleFrame) {
            clickText(root, "Continue")
            assertNotNull("the phone-number page", shadowOf(activity).peekNextStartedActivity())
        }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(VipLobbyPhoneNumberWebViewActivity::class.java.name, started.component!!.className)
        // The phone-number activity receives the room link under PHONE_NUMBER_URL_KEY.
        assertEquals(roomUrl, started.getStringExtra("PHONE_NUMBER_URL_KEY"))
    }

    @Test
    fun phoneNumberActivityShowsThePageOfItsIntent() {
        val intent = Intent(app, VipLobbyPhoneNumberWebViewActivity::class.java).putExtra("PHONE_NUMBER_URL_KEY", roomUrl)
        val activity = Robolectric.buildActivity(VipLobbyPhoneNumberWebViewActivity::class.java, intent).setup().get()
        idleFrame()
        // The activity loads exactly the URL its intent carried.
        assertEquals(roomUrl, shadowOf(viewsIn<WebView>(activity.window.decorView).first()).lastLoadedUrl)
    }

    @Test
    fun phoneNumberPageHandsARoomLinkToTheInterviewRoom() {
        val phoneUrl = "${server.baseUrl}/vip/interviews/rsvp-1/phone"
        val launch = lobby().open(R.id.vipPhoneNumberWebView, bundleOf("vipPhoneNumberUrl" to phoneUrl, "vipRsvpUuid" to "rsvp-1"))
        val webView = launch.webView()
        assertEquals(phoneUrl, shadowOf(webView).lastLoadedUrl)
        // True means the WebView does not load the room link itself, and the app opens the
        // interview room instead.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, webRequest(roomUrl)))
        idleFrame()
        assertEquals(R.id.vipInterviewRoomFragment, launch.nav.currentDestination!!.id)
        assertEquals("p1", launch.args().getString("vipParticipantId"))
        launch.nav.popBackStack()
        idleFrame()
        // After coming back, the page has exactly one VipInterviewUrlComponent.
        assertEquals(1, (launch.webView() as ModalWebview).components.count { it is VipInterviewUrlComponent })
    }

    @Test
    fun surveySendsTheAnswersAndOpensTheNextPage() {
        val next = "${server.baseUrl}/vip/interviews/rsvp-1/interviewed"
        // The survey is given the participant, the next page and the rsvp id.
        val launch = lobby().open(R.id.vipInterviewFeedbackFragment, NextScreenArgs("p1", next, "rsvp-1").toBundle())
        val root = launch.activity.window.decorView
        clickText(root, "Good")
        typeText(root, "Anything else you want to tell us?", "Pleasant")
        clickText(root, "Submit")
        eventually(::idleFrame) { assertTrue("the survey", server.vip.surveys.isNotEmpty()) }
        val survey = server.vip.surveys.single()
        // The server receives the participant, the rsvp id, the free text and the chosen rating as
        // the first element of choices.
        assertEquals(listOf("p1", "rsvp-1", "Pleasant", "Good"), listOf(survey["participantId"], survey["rsvpUuid"], survey["answer"], survey.getJSONArray("choices")[0]))
        assertEquals(R.id.launchScreen, launch.nav.currentDestination!!.id)
        // After sending, the next page opens in a VIEW intent and the navigation returns to the
        // launch screen.
        val opened = generateSequence { shadowOf(launch.activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals(next, opened.dataString)
    }

    @Test
    fun surveyActivityClosesWithTheAnswerAndDeletesTheParticipant() {
        val intent = Intent(app, VipSurveyActivity::class.java).putExtra("PARTICIPANT_ID", "p1")
        val activity = Robolectric.buildActivity(VipSurveyActivity::class.java, intent).setup().get()
        typeText(activity.window.decorView, "Anything else you want to tell us?", "Thanks")
        clickText(activity.window.decorView, "Submit")
        // The activity finishes only after the participant has been deleted, so the wait ends on
        // that and the deletion is then checked.
        eventually(::idleFrame) { assertTrue("the deletion", activity.isFinishing) }
        assertEquals(listOf("p1"), server.vip.deleted)
        assertEquals("Thanks", server.vip.surveys.single()["answer"])
    }
}
