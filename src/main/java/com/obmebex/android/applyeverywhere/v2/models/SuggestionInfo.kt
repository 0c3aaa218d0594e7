/*
 * Records a tag name and type, whether supported, and an optional mapped field with HTML
 * identifiers.
 */
package com.obmebex.android.applyeverywhere.v2.models

import androidx.annotation.Keep

@Keep
data class SuggestionInfo(
    val tagName: String,
    val type: String,
    val supported: Boolean,
    val mappedField: String?,
    val mappedFieldHTMLIdentifiers: List<String>?
)
