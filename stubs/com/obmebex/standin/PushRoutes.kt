// Stand-in for the app's push registration and event-log endpoints: the GCM registration-id update
// (/rpc/android/update), the JSNA device association of a push token (/api/device-association/v1) and the
// slog event log (/m/rpc/log/slog). It keeps what is posted: each device's registration id and token, and the events.
package com.obmebex.standin

import java.util.concurrent.ConcurrentHashMap

/** device id -> GCM registration id, as last updated. */
val StandInServer.registrationIds: MutableMap<String, String> get() = state { PushState() }.registrationIds

/** app -> push token, as last associated. */
val StandInServer.pushTokens: MutableMap<String, String> get() = state { PushState() }.pushTokens

class PushState {
    val registrationIds = ConcurrentHashMap<String, String>()
    val pushTokens = ConcurrentHashMap<String, String>()
}

internal fun StandInServer.pushRoutes() {
    // The client counts the update as done only when the answer has "Registration-ID-Updated: 1".
    route("/rpc/android/update") { request ->
        val json = request.json()
        val deviceId = json?.optString("device_id").orEmpty()
        val regId = if (json == null || json.isNull("reg_id")) "" else json.optString("reg_id")
        if (request.method == "POST" && deviceId.isNotEmpty() && regId.isNotEmpty()) {
            registrationIds[deviceId] = regId
            StandInServer.Answer(200, "{}", headers = mapOf("Registration-ID-Updated" to "1"))
        } else {
            StandInServer.Answer.error(400, "device_id and reg_id needed")
        }
    }
    route("/api/device-association/v1") { request ->
        val json = request.json()
        val token = json?.optString("pushToken").orEmpty()
        val app = json?.optString("indeedApp").orEmpty()
        val ok = request.method == "POST" && token.isNotBlank() && app.isNotBlank() &&
            json?.optString("devicePlatform").orEmpty().isNotBlank()
        if (ok) pushTokens[app] = token
        StandInServer.Answer(if (ok) 200 else 400, "{\"success\":$ok}")
    }
    // The events themselves are kept in `received`; the log only checks that each is a JSON object with a type.
    route("/m/rpc/log/slog") { request ->
        val ok = request.method == "POST" && request.json()?.optString("type").orEmpty().isNotEmpty()
        StandInServer.Answer(if (ok) 200 else 400, "{}")
    }
}
