/*
 * Names a field and lists its ranked Suggestion entries.
 */
package com.obmebex.android.applyeverywhere.v1.models

import androidx.annotation.Keep

@Keep
data class SuggestedField(
    val name: String,
    val suggestions: List<Suggestion>
)
