/*
 * Retrofit interface declaring three suspending GET calls on relative paths: job or company
 * suggestions, location suggestions and reverse geocoding from coordinates. Each parameter is sent
 * as a URL query parameter, and the response body is converted to the declared model type by the
 * converter the Retrofit instance is built with. Callers of the suggestion calls pass only the
 * query text and session values, and the rest fall back to defaults.
 */
package com.obmebex.android.jobsearch.onboarding.location.network

import autocomplete.CmpWhatSuggestion
import autocomplete.LocationSuggestion
import autocomplete.ReverseGeocodeResult
import retrofit2.http.GET
import retrofit2.http.Query

interface AutoCompleteApiService {

    /**
     * Only query, sessionId, pageSessionId and ctk are required, and every other parameter is
     * still sent with its default unless overridden, so a plain call sends country=US, language=en
     * and count=5.
     */
    @GET("suggestions/cmp-what")
    suspend fun getCmpWhatSuggestions(
        @Query("query") query: String,
        @Query("sessionId") sessionId: String,
        @Query("pageSessionId") pageSessionId: String,
        @Query("ctk") ctk: String,
        @Query("country") country: String = "US",
        @Query("language") language: String = "en",
        @Query("count") count: Int = 5,
        @Query("types") types: String = "cmp-what-with-top-companies",
        @Query("counts") counts: Int = 5,
        @Query("formatted") formatted: Int = 1,
        @Query("useEachWord") useEachWord: Boolean = false,
        @Query("seqId") seqId: Int = 20,
        @Query("page") page: String = "homepage",
        @Query("showAlternateSuggestions") showAlternateSuggestions: Boolean = false,
        @Query("merged") merged: Boolean = true,
        @Query("grouped") grouped: Boolean = false,
        @Query("rich") rich: Boolean = true,
    ): List<CmpWhatSuggestion>

    /**
     * This takes the same parameters and defaults as getCmpWhatSuggestions, including the same
     * types value, but it requests the location path and parses the response as LocationSuggestion
     * items.
     */
    @GET("suggestions/location")
    suspend fun getLocationSuggestions(
        @Query("query") query: String,
        @Query("sessionId") sessionId: String,
        @Query("pageSessionId") pageSessionId: String,
        @Query("ctk") ctk: String,
        @Query("country") country: String = "US",
        @Query("language") language: String = "en",
        @Query("count") count: Int = 5,
        @Query("types") types: String = "cmp-what-with-top-companies",
        @Query("counts") counts: Int = 5,
        @Query("formatted") formatted: Int = 1,
        @Query("useEachWord") useEachWord: Boolean = false,
        @Query("seqId") seqId: Int = 20,
        @Query("page") page: String = "homepage",
        @Query("showAlternateSuggestions") showAlternateSuggestions: Boolean = false,
        @Query("merged") merged: Boolean = true,
        @Query("grouped") grouped: Boolean = false,
        @Query("rich") rich: Boolean = true,
    ): List<LocationSuggestion>

    /**
     * Coordinates go out as userLat and userLong, and unlike the suggestion calls no session
     * parameters are sent.
     */
    @GET("reverseGeocode")
    suspend fun getReverseGeocode(
        @Query("userLat") lat: Double,
        @Query("userLong") long: Double,
    ): ReverseGeocodeResult
}
