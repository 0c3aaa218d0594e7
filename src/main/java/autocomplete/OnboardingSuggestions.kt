package autocomplete

import com.squareup.moshi.JsonClass

// The answers of the autocomplete server's onboarding calls (AutoCompleteApiService), read with Moshi.

/** A "what" suggestion: a job title or a company ([type] "what" or "company"). */
@JsonClass(generateAdapter = false)
data class CmpWhatSuggestion(val suggestion: String, val type: String? = null)

/** A "where" suggestion: a place name such as "Seattle, WA". */
@JsonClass(generateAdapter = false)
data class LocationSuggestion(val suggestion: String)

/** The place at a coordinate: its [city] and [region] (state or province) and the name to show, e.g. "Seattle, WA". */
@JsonClass(generateAdapter = false)
data class ReverseGeocodeResult(val city: String, val region: String) {
    /**
     * An empty region gives the city alone: "Paris" with "" shows "Paris", and "Seattle" with "WA"
     * shows "Seattle, WA".
     */
    fun displayName(): String = if (region.isEmpty()) city else "$city, $region"
}
