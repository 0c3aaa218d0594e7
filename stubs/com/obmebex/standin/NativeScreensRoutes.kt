// Stand-in for the autocomplete server of the onboarding screen: autocomplete/suggestions/cmp-what and
// /location (filter small lists by the typed text) and autocomplete/reverseGeocode (the nearest known place
// to a coordinate).
package com.obmebex.standin

import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.cos
import kotlin.math.sqrt

internal fun StandInServer.nativeScreensRoutes() {
    route("/autocomplete/suggestions/cmp-what") { request ->
        val q = formOf(request.query)
        val found = suggest(JOB_TITLES.map { it to "what" } + COMPANIES.map { it to "company" }, q)
        StandInServer.Answer(200, found.joinToString(",", "[", "]") { (text, type) -> "{\"suggestion\":${JsonPrimitive(text)},\"type\":\"$type\",\"payload\":{\"concepts\":${occupationConcepts(text)}}}" })
    }
    route("/autocomplete/suggestions/location") { request ->
        val found = suggest(PLACES.map { it.name to "location" }, formOf(request.query))
        StandInServer.Answer(200, found.joinToString(",", "[", "]") { (text, _) -> "{\"suggestion\":${JsonPrimitive(text)}}" })
    }
    route("/autocomplete/reverseGeocode") { request ->
        val q = formOf(request.query)
        val lat = q["userLat"]?.toDoubleOrNull()
        val lng = q["userLong"]?.toDoubleOrNull()
        if (lat == null || lng == null) {
            StandInServer.Answer.error(400, "userLat and userLong are required")
        } else {
            val place = PLACES.minBy { it.distanceTo(lat, lng) }
            StandInServer.Answer(200, "{\"city\":${JsonPrimitive(place.city)},\"region\":${JsonPrimitive(place.region)},\"country\":\"US\"}")
        }
    }
}

private class Place(val city: String, val region: String, val lat: Double, val lng: Double) {
    val name get() = "$city, $region"
    fun distanceTo(lat: Double, lng: Double): Double {
        val dx = (lng - this.lng) * cos(Math.toRadians((lat + this.lat) / 2))
        val dy = lat - this.lat
        return sqrt(dx * dx + dy * dy)
    }
}

private val JOB_TITLES = listOf("Bartender", "Barista", "Cashier", "Customer Service Representative", "Data Analyst",
    "Delivery Driver", "Nurse", "Registered Nurse", "Software Engineer", "Warehouse Associate")
private val COMPANIES = listOf("Barrow Example Foods", "Example Outfitters", "Sample Grocers", "Demo Coffee Co")
private val PLACES = listOf(
    Place("Seattle", "WA", 47.6062, -122.3321), Place("Bellevue", "WA", 47.6101, -122.2015),
    Place("Portland", "OR", 45.5152, -122.6784), Place("San Francisco", "CA", 37.7749, -122.4194),
    Place("Austin", "TX", 30.2672, -97.7431), Place("New York", "NY", 40.7128, -74.0060),
    Place("Newark", "NJ", 40.7357, -74.1724),
)

/** The entries whose text starts with the query or has a word starting with it, at most `count` of them. */
private fun suggest(entries: List<Pair<String, String>>, q: Map<String, String>): List<Pair<String, String>> {
    val query = q["query"].orEmpty().trim().lowercase()
    if (query.isEmpty()) return emptyList()
    val count = q["count"]?.toIntOrNull() ?: 5
    return entries.filter { (text, _) -> text.lowercase().split(' ').any { it.startsWith(query) } || text.lowercase().startsWith(query) }
        .take(count)
}
