/*
 * Holds field and mapping strings, with only controlGroup allowed to be null.
 */
package com.obmebex.android.applyeverywhere.v1.models

import androidx.annotation.Keep

@Keep
data class SuggestionRequest(
    val field: String,
    val mapping: String,
    val controlGroup: String?
)
