// Stand-in for the app's init service (Proctor A/B groups and the CTK, /api/init/v3/pgroups and
// /api/init/v4/startup): gives each asked test a bucket, forced groups first, and remembers devices and CTKs.
package com.obmebex.standin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.util.UUID

/** How long a client keeps its groups before asking again (ms). */
private const val PROCTOR_UPDATE_INTERVAL = 15 * 60 * 1000L

internal fun StandInServer.initServiceRoutes() {
    val ctkOfDevice = HashMap<String, String>()
    val handler = { request: StandInServer.Received ->
        val query = formOf(request.query)
        if (request.method != "POST" || query["platform"].isNullOrEmpty()) {
            StandInServer.Answer.error(400, "a POST with the platform is required")
        } else {
            val deviceId = query["deviceId"].orEmpty().ifEmpty { UUID.randomUUID().toString() }
            val ctk = synchronized(ctkOfDevice) {
                query["ctk"].orEmpty().ifEmpty { ctkOfDevice.getOrPut(deviceId) { UUID.randomUUID().toString().replace("-", "") } }
            }
            // "test1,other0": a test name followed by its bucket value
            val forced = query["forcedGroupsString"].orEmpty().split(',').mapNotNull {
                Regex("([A-Za-z_]+?)(-?\\d+)").matchEntire(it.trim())?.destructured?.let { (t, v) -> t to v.toInt() }
            }.toMap()
            val tests = Json.parseToJsonElement(request.body).jsonObject
                .getValue("proctorSpecification").jsonObject.getValue("tests").jsonObject
            val answer = buildJsonObject {
                putJsonObject("proctorResultsModel") {
                    put("proctorResultUpdateInterval", PROCTOR_UPDATE_INTERVAL)
                    put("deviceId", deviceId)
                    put("errors", JsonNull)
                    putJsonObject("forcedProctorGroups") { forced.filterKeys { it in tests }.forEach { (t, v) -> put(t, v) } }
                    putJsonObject("proctorResult") {
                        put("matrixVersion", "standin-" + tests.keys.sorted().joinToString(",").hashCode())
                        putJsonObject("buckets") {
                            tests.forEach { (name, spec) -> bucketOf(name, spec.jsonObject, forced[name], deviceId)?.let { put(name, it) } }
                        }
                    }
                    put("ipCountry", query["co"])
                }
                putJsonObject("ctkResultsModel") { put("ctk", ctk) }
            }
            StandInServer.Answer(200, answer.toString())
        }
    }
    route("/api/init/v3/pgroups", handler)
    route("/api/init/v4/startup", handler)
}

/** The forced bucket if the test has it, else one of the active (value >= 0) buckets picked by device, else none. */
private fun bucketOf(test: String, spec: JsonObject, forced: Int?, deviceId: String): JsonObject? {
    val buckets = spec.getValue("buckets").jsonObject.mapValues { it.value.jsonPrimitive.int }
    val chosen = buckets.entries.firstOrNull { it.value == forced }
        ?: buckets.entries.filter { it.value >= 0 }.sortedBy { it.value }
            .let { active -> if (active.isEmpty()) null else active[Math.floorMod((deviceId + test).hashCode(), active.size)] }
        ?: return null
    return buildJsonObject {
        put("name", chosen.key)
        put("value", chosen.value)
    }
}
