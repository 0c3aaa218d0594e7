// Stand-in for the backend of the virtual interviews (VIP): participants with their interview (rsvp)
// and video room, the staging-room link, Twilio access tokens for the video room and the chat (issued
// as unsigned JWTs that the Twilio stand-ins check), the chat's participant names, issue reports,
// "call me" requests, survey answers and the deletion of a participant. It keeps what is posted.
package com.obmebex.standin

import com.twilio.conversations.ConversationsService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class VipBackend {
    class Participant(val id: String, val rsvpUuid: String, val roomName: String, val name: String)

    /** participant id -> participant; one demo participant to start with. */
    val participants = ConcurrentHashMap<String, Participant>()

    /** The interviewer of each room (identity in the video room and the chat, and the name shown). */
    val interviewers = ConcurrentHashMap<String, String>()

    val reports = CopyOnWriteArrayList<JSONObject>()
    val callbacks = CopyOnWriteArrayList<String>()
    val surveys = CopyOnWriteArrayList<JSONObject>()
    val deleted = CopyOnWriteArrayList<String>()

    init {
        addParticipant(DEMO_PARTICIPANT, "demo-rsvp", "Demo Candidate")
    }

    fun addParticipant(id: String, rsvpUuid: String, name: String, roomName: String = "vip-room-$rsvpUuid", interviewer: String = "Interviewer"): Participant {
        val participant = Participant(id, rsvpUuid, roomName, name)
        participants[id] = participant
        interviewers[roomName] = interviewer
        return participant
    }

    companion object {
        const val DEMO_PARTICIPANT = "demo-participant"
        const val TOKEN_TTL_SECONDS = 3600L

        /** An access token (JWT, unsigned) granting [identity] the given grant. */
        fun accessToken(identity: String, grant: Pair<String, JSONObject>, ttlSeconds: Long = TOKEN_TTL_SECONDS): String = unsignedJwt(
            JSONObject()
                .put("iss", "stand-in")
                .put("exp", System.currentTimeMillis() / 1000 + ttlSeconds)
                .put("grants", JSONObject().put("identity", identity).put(grant.first, grant.second)),
        )
    }
}

val StandInServer.vip: VipBackend get() = state { VipBackend() }

private fun jsonAnswer(json: JSONObject) = StandInServer.Answer(200, json.toString())

internal fun StandInServer.vipRoutes() {
    val backend = vip
    route("/api/vip/survey") { request ->
        val json = request.json()
        if (request.method != "POST" || json == null) return@route StandInServer.Answer.error(400, "survey JSON needed")
        backend.surveys += json
        jsonAnswer(JSONObject().put("saved", true))
    }
    // /api/vip/participants/{id}[/what]
    route("/api/vip/participants/") { request ->
        val parts = request.path.removePrefix("/api/vip/participants/").split('/')
        val participant = backend.participants[parts[0]]
            ?: return@route StandInServer.Answer.error(404, "no participant ${parts[0]}")
        val what = parts.getOrNull(1).orEmpty()
        when {
            what == "" && request.method == "DELETE" -> {
                backend.participants.remove(participant.id)
                backend.deleted += participant.id
                request.json()?.let { backend.surveys += it.put("participantId", participant.id) }
                StandInServer.Answer(204, "")
            }
            what == "staging-room" ->
                jsonAnswer(JSONObject().put("url", "$baseUrl/vip/interviews/${participant.rsvpUuid}/rooms/${participant.id}"))
            what == "room" -> jsonAnswer(
                JSONObject().put("roomName", participant.roomName)
                    .put("nextUrl", "$baseUrl/vip/interviews/${participant.rsvpUuid}/interviewed"),
            )
            what == "video-token" ->
                jsonAnswer(JSONObject().put("token", VipBackend.accessToken(participant.id, "video" to JSONObject().put("room", participant.roomName))))
            what == "chat-token" -> {
                // the interview's conversation (unique name: the room) with the candidate and the interviewer in it
                if (!ConversationsService.addParticipant(participant.roomName, participant.id)) {
                    ConversationsService.createConversation(participant.roomName)
                    ConversationsService.addParticipant(participant.roomName, participant.id)
                }
                ConversationsService.addParticipant(participant.roomName, backend.interviewers[participant.roomName] ?: "Interviewer")
                jsonAnswer(
                    JSONObject()
                        .put("token", VipBackend.accessToken(participant.id, "chat" to JSONObject().put("service_sid", "IS-stand-in")))
                        .put("conversation", participant.roomName),
                )
            }
            what == "chat-participants" -> {
                val names = JSONArray()
                ConversationsService.participants(participant.roomName).forEach { member ->
                    val name = backend.participants[member.identity]?.name ?: member.identity
                    names.put(JSONObject().put("identity", member.identity).put("name", name))
                }
                jsonAnswer(JSONObject().put("participants", names))
            }
            what == "report" && request.method == "POST" -> {
                val json = request.json()
                if (json == null || json.optString("text").isBlank()) {
                    StandInServer.Answer.error(400, "report text needed")
                } else {
                    backend.reports += json.put("participantId", participant.id)
                    jsonAnswer(JSONObject().put("saved", true))
                }
            }
            what == "callback" && request.method == "POST" -> {
                backend.callbacks += participant.id
                jsonAnswer(JSONObject().put("requested", true))
            }
            else -> StandInServer.Answer.error(404, "not found")
        }
    }
}
