// Stand-in for the app's web site endpoints that the web shell calls natively: the RPC/app logs
// (m/rpc/log/…, m/app/log/…, kept in `received`), the external script injected into other sites
// (m/app/external.js) and the session-token service (rpc/session/sync).
package com.obmebex.standin

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun StandInServer.webSiteRoutes() {
    val log = { request: StandInServer.Received ->
        if (request.method != "POST") StandInServer.Answer.error(405, "POST only")
        else StandInServer.Answer(200, "{\"logged\":${JsonPrimitive(request.path)}}")
    }
    route("/m/rpc/log/", log)
    route("/m/app/log/", log)
    route("/m/app/external.js") { request ->
        // the script the app injects into other sites, with the parameters the site asked for
        val params = JsonObject(formOf(request.query).mapValues { JsonPrimitive(it.value) }).toString()
        StandInServer.Answer(
            200,
            "window.jsmExternal = {params: $params, page: window.location.href};\n" +
                "document.documentElement.setAttribute('data-jsm-external', 'ready');",
            "application/javascript"
        )
    }
    route("/rpc/session/sync") { request ->
        val body = request.json()
        val token = body?.optString("token")
        if (request.method != "POST" || body == null || token.isNullOrEmpty()) {
            StandInServer.Answer.error(400, "a POST with a token is required")
        } else {
            val account = body.optString("accountId")
            StandInServer.Answer(200, "{\"synced\":true,\"accountId\":${JsonPrimitive(account)}}")
        }
    }
}
