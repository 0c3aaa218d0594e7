// Stand-in for the app's web site endpoints that the web shell calls natively: the RPC/app logs
// (m/rpc/log/…, m/app/log/…, kept in `received`), the external script injected into other sites
// (m/app/external.js) and the session-token service (rpc/session/sync).
package com.obmebex.standin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal fun StandInServer.webSiteRoutes() {
    val sessions = HashMap<String, String>()
    val log = { request: StandInServer.Received ->
        if (request.method != "POST") StandInServer.Answer(405, "{\"error\":\"POST only\"}")
        else StandInServer.Answer(200, "{\"logged\":${JsonPrimitive(request.path)}}")
    }
    route("/m/rpc/log/", log)
    route("/m/app/log/", log)
    route("/m/app/external.js") { request ->
        // the script the app injects into other sites, with the parameters the site asked for
        val params = JsonObject(queryOf(request).mapValues { JsonPrimitive(it.value) }).toString()
        StandInServer.Answer(
            200,
            "window.jsmExternal = {params: $params, page: window.location.href};\n" +
                "document.documentElement.setAttribute('data-jsm-external', 'ready');",
            "application/javascript"
        )
    }
    route("/rpc/session/sync") { request ->
        val body = runCatching { Json.parseToJsonElement(request.body).jsonObject }.getOrNull()
        val token = body?.get("token")?.jsonPrimitive?.content
        if (request.method != "POST" || token.isNullOrEmpty()) {
            StandInServer.Answer(400, "{\"error\":\"a POST with a token is required\"}")
        } else {
            val account = body["accountId"]?.jsonPrimitive?.content.orEmpty()
            synchronized(sessions) { sessions[account] = token }
            StandInServer.Answer(200, "{\"synced\":true,\"accountId\":${JsonPrimitive(account)}}")
        }
    }
}
