/*
 * Robolectric tests of the two interview-room screens opened from the nav_vip graph: the
 * video-only room and the room with chat. Each test opens a room through LaunchNav, then uses
 * eventually(::idleFrame) to wait until StandInVideoCloud lists a connection to the room, and, for
 * the chat room, until ConversationsService has listeners. The tests act only through visible
 * texts, dialog buttons and the back dispatcher. They check the ShadowRoom's state and published
 * tracks, the navigation destination and its arguments, and what the inherited server recorded in
 * server.vip.
 */
package com.obmebex.android.jobsearch.vip

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.core.os.bundleOf
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.clickText
import com.obmebex.android.jobsearch.eventually
import com.obmebex.android.jobsearch.home.LaunchNav
import com.obmebex.android.jobsearch.idleFrame
import com.obmebex.android.jobsearch.typeText
import com.obmebex.android.jobsearch.visibleTexts
import com.obmebex.standin.twilio.ShadowLocalAudioTrack
import com.obmebex.standin.twilio.ShadowLocalVideoTrack
import com.obmebex.standin.twilio.ShadowRoom
import com.obmebex.standin.twilio.StandInVideoCloud
import com.obmebex.standin.StandInServer
import com.obmebex.standin.VipBackend
import com.obmebex.standin.vip
import com.twilio.conversations.ConversationsService
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalVideoTrack
import com.twilio.video.Room
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import com.obmebex.android.jobsearch.vip.vipInterviewRoom.VipInterviewRoomFragmentArgs as ChatRoomArgs

@RunWith(RobolectricTestRunner::class)
class VipInterviewRoomTest : VipServerTest() {
    /**
     * Every connection and conversation lookup is keyed by this name; the room opened from roomUrl
     * is expected to join under it.
     */
    private val room = "vip-room-rsvp-1"
    /**
     * A getter, so server.baseUrl is read when the URL is used rather than when the test object is
     * built.
     */
    private val nextUrl get() = "${server.baseUrl}/vip/interviews/rsvp-1/interviewed"

    /** The interview room the staging room opens (vip.VipInterviewRoomFragment), joined. */
    private fun videoRoom(): LaunchNav = LaunchNav().open(R.id.nav_vip, bundleOf("vipLobbyUrl" to roomUrl))
        .open(R.id.vipVideoInterviewRoomFragment, VipInterviewRoomFragmentArgs(roomUrl, "rsvp-1", "p1").toBundle())
        .also { eventually(::idleFrame) { assertTrue("the room", StandInVideoCloud.connectionsTo(room).isNotEmpty()) } }

    /** The interview room with chat (vipInterviewRoom.VipInterviewRoomFragment), joined and signed in to the chat. */
    private fun chatRoom(): LaunchNav = LaunchNav().open(R.id.nav_vip, bundleOf("vipLobbyUrl" to roomUrl))
        .open(R.id.vipInterviewRoomFragment, ChatRoomArgs("p1", roomUrl, "rsvp-1").toBundle())
        .also {
            // The chat room signs in to the conversation separately from joining the video room,
            // so both are awaited before a test goes on.
            eventually(::idleFrame) {
                assertTrue("the room and the chat", StandInVideoCloud.connectionsTo(room).isNotEmpty() && ConversationsService.listeners(room) > 0)
            }
        }

    /**
     * single() fails when there is more than one connection, so each use also checks that the
     * screen joined only once.
     */
    private fun connection(): ShadowRoom = Shadow.extract(StandInVideoCloud.connectionsTo(room).single())

    private fun LaunchNav.root() = activity.window.decorView

    /** Reports [issue] and asks for a call through the room's controls. */
    private fun LaunchNav.reportAndAskForACall(issue: String) {
        clickText(root(), "Report an issue")
        typeText(root(), "Describe the issue", issue)
        clickText(root(), "Submit")
        clickText(root(), "Join by phone")
        clickText(root(), "Call me")
        // The report and the call request reach the server asynchronously, so the frames are idled
        // until both lists have an entry.
        eventually(::idleFrame) { assertTrue("the report and the call request", server.vip.reports.isNotEmpty() && server.vip.callbacks.isNotEmpty()) }
    }

    @Test
    fun videoRoomJoinsWithCameraAndMicrophoneAndShowsTheInterviewer() {
        val launch = videoRoom()
        val connection = connection()
        assertEquals(Room.State.CONNECTED, connection.getState())
        // Exactly one audio track and one video track are published when the room is joined.
        val audio = connection.publishedAudioTracks.single() as LocalAudioTrack
        assertEquals(1, connection.publishedVideoTracks.size)

        val interviewer = StandInVideoCloud.addRemoteParticipant(room, "Interviewer")
        idleFrame()
        // One sink on the interviewer's video track means the screen attached one renderer to it.
        assertEquals(1, interviewer.remoteVideoTracks[0].remoteVideoTrack!!.sinks.size)
        clickText(launch.root(), "Mute")
        // Mute disables the published audio track rather than unpublishing it.
        assertFalse(audio.isEnabled)
    }

    @Test
    fun videoRoomSendsAReportAndACallMeRequest() {
        val launch = videoRoom()
        launch.reportAndAskForACall("No sound")
        // The report stores the typed text together with the room URL it was sent from.
        assertEquals(listOf("No sound", roomUrl), server.vip.reports.single().let { listOf(it["text"], it["roomUrl"]) })
        // The call request is recorded as the participant id alone.
        assertEquals(listOf("p1"), server.vip.callbacks)
    }

    @Test
    fun leavingTheVideoRoomReleasesCameraAndMicrophoneAndOpensTheSurvey() {
        val launch = videoRoom()
        val connection = connection()
        clickText(launch.root(), "Leave")
        // In this room's leave dialog the negative button is the one that leaves to the survey.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(R.id.vipInterviewFeedbackFragment, launch.nav.currentDestination!!.id)
        assertEquals("p1", launch.args().getString("vipParticipantId"))
        assertEquals(Room.State.DISCONNECTED, connection.getState())
        // Leaving releases both the camera track and the microphone track.
        assertTrue(Shadow.extract<ShadowLocalVideoTrack>(connection.publishedVideoTracks.single() as LocalVideoTrack).isReleased)
        assertTrue(Shadow.extract<ShadowLocalAudioTrack>(connection.publishedAudioTracks.single() as LocalAudioTrack).isReleased)
        clickText(launch.root(), "Skip")
        launch.activity.onBackPressedDispatcher.onBackPressed() // the room's back handler left with the room
        // Nothing is asserted after this: the test fails only if the back press or the idle
        // throws.
        idleFrame()
    }

    @Test
    fun videoRoomShownAgainSetsMicrophoneAndCameraAsTheControlsAsk() {
        val launch = videoRoom()
        clickText(launch.root(), "Mute")
        clickText(launch.root(), "Camera off")
        // Opening the survey and popping back brings the video room back onto the screen, which
        // then joins again.
        launch.open(R.id.vipInterviewFeedbackFragment, NextScreenArgs("p1").toBundle())
        launch.nav.popBackStack()
        eventually(::idleFrame) { assertEquals(Room.State.CONNECTED, connection().getState()) }
        // Each control is a toggle: the first Mute and Camera off turned the tracks off, and this
        // second pair of clicks turns them back on, so the new tracks must follow the controls'
        // state.
        clickText(launch.root(), "Mute")
        clickText(launch.root(), "Camera off")
        assertEquals(R.id.vipVideoInterviewRoomFragment, launch.nav.currentDestination!!.id)
        assertTrue((connection().publishedAudioTracks.single() as LocalAudioTrack).isEnabled)
        assertTrue((connection().publishedVideoTracks.single() as LocalVideoTrack).isEnabled)
    }

    @Test
    fun chatRoomShowsTheInterviewerAndChatsWithThem() {
        val launch = chatRoom()
        StandInVideoCloud.addRemoteParticipant(room, "Interviewer")
        ConversationsService.sendMessage(room, "Interviewer", "Hello, the brief: https://docs.example/brief")
        idleFrame()
        // "Chat (1)" counts the one message from the interviewer.
        assertTrue(visibleTexts(launch.root()).containsAll(listOf("Interviewer joined: Interviewer", "Chat (1)")))

        clickText(launch.root(), "Chat (1)")
        typeText(launch.root(), "Message", "Hi!")
        clickText(launch.root(), "Send")
        // The author of the candidate's message is the participant id "p1", and messages are
        // listed in the order they were sent.
        assertEquals(listOf("Interviewer" to "Hello, the brief: https://docs.example/brief", "p1" to "Hi!"), ConversationsService.messages(room).map { it.author to it.body })
        assertTrue("Hi!" in visibleTexts(launch.root()))

        clickText(launch.root(), "Interviewer: Hello, the brief: https://docs.example/brief")
        // Pops started activities until an ACTION_VIEW appears; first throws if the queue runs out
        // without one.
        val opened = generateSequence { shadowOf(launch.activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("https://docs.example/brief", opened.dataString)
    }

    @Test
    fun chatRoomJoinsAConversationTheCandidateIsNotInYet() {
        // The conversation already exists with only the interviewer in it, so the screen has to
        // add the candidate itself.
        ConversationsService.createConversation(room)
        ConversationsService.addParticipant(room, "Interviewer")
        server.route("/api/vip/participants/p1/chat-token") {
            // This route replaces the chat-token answer with a token for "p1" and this
            // conversation's name.
            StandInServer.Answer(200, JSONObject().put("token", VipBackend.accessToken("p1", "chat" to JSONObject())).put("conversation", room).toString())
        }
        chatRoom()
        eventually(::idleFrame) { assertTrue("p1" in ConversationsService.participants(room).map { it.identity }) }
    }

    @Test
    fun chatRoomControlsReportCallMeAndPages() {
        val launch = chatRoom()
        clickText(launch.root(), "Next")
        assertTrue("Page 2" in visibleTexts(launch.root()))
        launch.reportAndAskForACall("Frozen video")
        assertEquals("Frozen video", server.vip.reports.single()["text"])
        assertTrue("We will call you shortly." in visibleTexts(launch.root()))
    }

    @Test
    fun chatTokenIsRenewedBeforeItExpires() {
        chatRoom()
        val tokens = server.requests("/api/vip/participants/p1/chat-token")
        assertEquals(1, tokens.size)
        // Moves the main looper's clock 58 minutes forward and runs every task due by then; a
        // second token request must have been made by that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(58))
        eventually(::idleFrame) { assertEquals("a new chat token", 2, server.requests("/api/vip/participants/p1/chat-token").size) }
    }

    @Test
    fun leavingTheChatRoomBeforeItHasConnectedStaysLeft() {
        val launch = LaunchNav().open(R.id.nav_vip, bundleOf("vipLobbyUrl" to roomUrl))
        launch.nav.navigate(R.id.vipInterviewRoomFragment, ChatRoomArgs("p1", roomUrl, "rsvp-1").toBundle())
        val looper = shadowOf(Looper.getMainLooper())
        // one main task at a time, until the room has been joined and its onConnected is still queued
        eventually({ while (!looper.isIdle && StandInVideoCloud.connectionsTo(room).isEmpty()) looper.runOneTask() }) {
            assertTrue("the room", StandInVideoCloud.connectionsTo(room).isNotEmpty())
        }
        val connection = connection()
        // Taken before the pop, which changes what launch.current returns.
        val screens = launch.current.parentFragmentManager
        launch.nav.popBackStack()
        screens.executePendingTransactions() // the room is released while its onConnected is queued
        idleFrame()
        // Back at the lobby, and the room stays disconnected even though its queued onConnected
        // runs after the release.
        assertEquals(R.id.vipLobbyWebView, launch.nav.currentDestination!!.id)
        assertEquals(Room.State.DISCONNECTED, connection.getState())
    }

    @Test
    fun backInTheChatRoomLeavesToTheSurveyWithTheNextPage() {
        val launch = chatRoom()
        val connection = connection()
        launch.activity.onBackPressedDispatcher.onBackPressed()
        idleFrame()
        // After a back press in the chat room, the positive button is the one that leaves.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(R.id.vipInterviewFeedbackFragment, launch.nav.currentDestination!!.id)
        // The survey receives the page that follows the interview, built from the same rsvp id.
        assertEquals(nextUrl, launch.args().getString("vipNextUrl"))
        assertEquals(Room.State.DISCONNECTED, connection.getState())
    }

    @Test
    fun aCallEndedByTheInterviewerCanSkipTheSurveyForTheNextPage() {
        val launch = chatRoom()
        // The room is ended from the interviewer's side and not by the candidate.
        StandInVideoCloud.endRoom(room)
        idleFrame()
        assertTrue("Your interview is complete." in visibleTexts(launch.root()))
        clickText(launch.root(), "Skip")
        // Skip leaves the navigation at the launch screen and opens the next page in a VIEW
        // intent.
        assertEquals(R.id.launchScreen, launch.nav.currentDestination!!.id)
        val opened = generateSequence { shadowOf(launch.activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals(nextUrl, opened.dataString)
    }
}
