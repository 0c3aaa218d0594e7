/*
 * Wraps a list of SuggestedField and is the element type of UserProfile.data.
 */
package com.obmebex.android.applyeverywhere.v1.models

import androidx.annotation.Keep

@Keep
data class SuggestionFields(
    val suggestedFields: List<SuggestedField>
)
