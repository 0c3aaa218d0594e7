/*
 * Either list may be null, so callers check data and errors separately.
 */
package com.obmebex.android.applyeverywhere.v1.models

import androidx.annotation.Keep

@Keep
data class UserProfile(
    val data: List<SuggestionFields>?,
    val errors: List<String>?
)
