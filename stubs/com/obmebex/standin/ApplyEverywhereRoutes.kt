// Stand-in for the Apply Everywhere backend (jobseeker/apply/growth/v2/applications): creates applications for a
// signed-in user (SHOE/SOCK cookies or headers), offers the user's profile as autofill categories, takes each
// application's events and serves its script.
package com.obmebex.standin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

private const val APPLICATIONS = "/jobseeker/apply/growth/v2/applications"

/** The profile the stand-in offers: category, profile field, value. */
private val PROFILE = listOf(
    Triple("contact", "firstName", "Robin"),
    Triple("contact", "lastName", "Example"),
    Triple("contact", "email", "robin@example.invalid"),
    Triple("location", "city", "Austin"),
)

private class AeApplication(val id: String, val jk: String, val user: String)

internal fun StandInServer.applyEverywhereRoutes() {
    val applications = ConcurrentHashMap<String, AeApplication>()
    route(APPLICATIONS) { request ->
        // v2 clients send SHOE/SOCK as cookies, v1 clients as headers
        val user = request.cookies["SOCK"] ?: request.headers["sock"]
        val shoe = request.cookies["SHOE"] ?: request.headers["shoe"]
        val rest = request.path.removePrefix(APPLICATIONS).trim('/').split('/').filter { it.isNotEmpty() }
        val application = rest.firstOrNull()?.let { applications[it] }
        when {
            user.isNullOrEmpty() || shoe.isNullOrEmpty() -> StandInServer.Answer.error(401, "sign in")
            rest.isEmpty() && request.method == "POST" -> {
                val jk = formOf(request.query)["jk"]
                if (jk.isNullOrEmpty()) return@route StandInServer.Answer.error(400, "jk is required")
                val created = AeApplication(UUID.randomUUID().toString(), jk, user)
                applications[created.id] = created
                StandInServer.Answer(200, applicationJson(created, baseUrl).toString())
            }
            application == null || application.user != user -> StandInServer.Answer.error(404, "no such application")
            rest.getOrNull(1) == "events" && request.method == "POST" ->
                if (Json.parseToJsonElement(request.body).jsonObject["data"] is JsonArray) StandInServer.Answer(204, "")
                else StandInServer.Answer.error(400, "data is required")
            rest.getOrNull(1) == "script.js" -> {
                val config = buildJsonObject {
                    put("applicationId", application.id)
                    put("jk", application.jk)
                    put("prforceGroups", formOf(request.query)["prforceGroups"].orEmpty())
                }
                StandInServer.Answer(200, "window.applyEverywhere = $config;\n", "application/javascript")
            }
            else -> StandInServer.Answer.error(404, "not found")
        }
    }
}

private fun applicationJson(application: AeApplication, baseUrl: String): JsonObject = buildJsonObject {
    put("id", application.id)
    putJsonArray("categories") {
        PROFILE.groupBy { it.first }.forEach { (category, fields) ->
            addJsonObject {
                put("id", category)
                put("title", category.replaceFirstChar { it.uppercase() })
                putJsonArray("subcategories") {
                    addJsonObject {
                        put("id", "$category-main")
                        putJsonArray("suggestions") {
                            fields.forEach { (_, name, value) ->
                                addJsonObject { put("id", "$category-$name"); put("name", name); put("value", value) }
                            }
                        }
                    }
                }
            }
        }
    }
    putJsonObject("javascript") { put("uri", "$baseUrl$APPLICATIONS/${application.id}/script.js") }
    putJsonObject("i18nLabels") { put("fill", "Autofill"); put("notSure", "Not sure") }
}
