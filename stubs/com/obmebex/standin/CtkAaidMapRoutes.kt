// Stand-in for the app's GraphQL mapping of a CTK to the device's advertising id (AAID), which the
// CtkAaidMap resolvers post to /graphql (dispatched there from CallsSearchRoutes): it keeps the last
// advertising id of each CTK. The mapping is the mutation whose query names ctkAaidMap, with the
// variables ctk and aaid; the answer's data.ctkAaidMap repeats the pair kept.
package com.obmebex.standin

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** CTK -> advertising id, as last mapped. */
val StandInServer.ctkAaidMap: MutableMap<String, String> get() = state { CtkAaidMapState() }.aaidOfCtk

class CtkAaidMapState {
    val aaidOfCtk = ConcurrentHashMap<String, String>()
}

/** The answer to a posted GraphQL [body] that is the mapping mutation; null for any other query. */
internal fun StandInServer.ctkAaidMapAnswer(body: JSONObject): StandInServer.Answer? {
    if (!body.optString("query").contains("ctkAaidMap")) return null
    val variables = body.optJSONObject("variables") ?: JSONObject()
    val ctk = variables.optString("ctk")
    val aaid = variables.optString("aaid")
    if (ctk.isBlank() || aaid.isBlank()) {
        return StandInServer.Answer(400, JSONObject().put("errors", JSONArray().put(JSONObject().put("message", "ctk and aaid are required"))).toString())
    }
    ctkAaidMap[ctk] = aaid
    return StandInServer.Answer(200, JSONObject().put("data", JSONObject().put("ctkAaidMap", JSONObject().put("ctk", ctk).put("aaid", aaid))).toString())
}
