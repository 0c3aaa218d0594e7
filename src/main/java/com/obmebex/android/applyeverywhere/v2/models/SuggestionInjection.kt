/*
 * Immutable suggestion record holding a value, profile and accessory flags and a delimiter-append
 * flag; name and index default to null.
 */
package com.obmebex.android.applyeverywhere.v2.models

import androidx.annotation.Keep

@Keep
data class SuggestionInjection(
    val id: String,
    val value: String,
    val isProfileMapped: Boolean,
    val isFromAccessory: Boolean,
    val toAppendWithDelimiter: Boolean,
    val name: String? = null,
    val index: String? = null
)
