// Stand-in for the maker's autocomplete client library (com.misanor.autocompleteclient), which no
// registry serves: the calls of the app's autocomplete server it makes (job-title and location
// suggestions, reverse geocoding), over OkHttp with JSON answers. The app names the server with [setServer].
package com.misanor.autocompleteclient

import com.misanor.autocompleteclient.jsonmodels.Concept
import com.misanor.autocompleteclient.jsonmodels.Location
import com.misanor.autocompleteclient.jsonmodels.WhatSuggestion
import com.misanor.autocompleteclient.jsonmodels.WhereSuggestion
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class AutocompleteClient private constructor(private val server: () -> String, private val httpClient: OkHttpClient) {

    val geocodingService = GeocodingService()

    inner class GeocodingService {
        /** The place at the coordinate. */
        suspend fun reverseGeocode(latitude: Double, longitude: Double): Result<Location> = runCatching {
            val json = JSONObject(get(url("reverseGeocode").addQueryParameter("userLat", latitude.toString())
                .addQueryParameter("userLong", longitude.toString()).build()))
            Location(json.optStringOrNull("city"), json.optStringOrNull("region"), json.optStringOrNull("country"))
        }
    }

    /** Job-title suggestions for [query], with their occupation concepts. */
    suspend fun whatSuggestions(query: String, sessionId: String, count: Int = 5): Result<List<WhatSuggestion>> = runCatching {
        val array = JSONArray(get(suggestionUrl("suggestions/cmp-what", query, sessionId, count)))
        (0 until array.length()).map { array.getJSONObject(it) }.filter { it.optString("type", "what") == "what" }.map { item ->
            val concepts = item.optJSONObject("payload")?.optJSONArray("concepts") ?: JSONArray()
            WhatSuggestion(
                item.getString("suggestion"),
                WhatSuggestion.Payload((0 until concepts.length()).map { concepts.getJSONObject(it) }.map { Concept(it.getString("label"), it.getString("suid")) })
            )
        }
    }

    /** Location suggestions for [query]. */
    suspend fun whereSuggestions(query: String, sessionId: String, count: Int = 5): Result<List<WhereSuggestion>> = runCatching {
        val array = JSONArray(get(suggestionUrl("suggestions/location", query, sessionId, count)))
        (0 until array.length()).map { WhereSuggestion(array.getJSONObject(it).getString("suggestion")) }
    }

    /** Tells the server which suggestion was picked for a query (feeds its ranking). */
    suspend fun recordSelection(type: String, sessionId: String, query: String, index: Int, selected: String): Result<Unit> = runCatching {
        get(url("suggestions/selection").addQueryParameter("type", type).addQueryParameter("sessionId", sessionId)
            .addQueryParameter("query", query).addQueryParameter("index", index.toString()).addQueryParameter("selected", selected).build())
        Unit
    }

    private fun suggestionUrl(path: String, query: String, sessionId: String, count: Int): HttpUrl =
        url(path).addQueryParameter("query", query).addQueryParameter("sessionId", sessionId).addQueryParameter("count", count.toString()).build()

    private fun url(path: String): HttpUrl.Builder = (server().trimEnd('/') + "/" + path).toHttpUrl().newBuilder()

    private suspend fun get(url: HttpUrl): String = withContext(Dispatchers.IO) {
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("autocomplete server answered ${response.code}")
            response.body?.string().orEmpty()
        }
    }

    private fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else optString(name)

    companion object {
        @Volatile private var server: (() -> String)? = null
        @Volatile private var instance: AutocompleteClient? = null

        /** Names the autocomplete server (its base URL, read at each call) and the HTTP client to reach it. */
        @JvmStatic
        fun setServer(httpClient: OkHttpClient, baseUrl: () -> String) {
            server = baseUrl
            instance = AutocompleteClient(baseUrl, httpClient)
        }

        @JvmStatic
        fun getInstance(): AutocompleteClient =
            instance ?: throw IllegalStateException("AutocompleteClient.setServer was not called")
    }
}
