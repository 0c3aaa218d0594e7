/*
 * Titled group of subcategories whose suggestions Application searches; subtitle and display flag
 * may be null.
 */
package com.obmebex.android.applyeverywhere.v2.models

import androidx.annotation.Keep

@Keep
data class Category(
    val id: String,
    val title: String,
    val subtitle: String?,
    val showCombinedMappedSuggestions: Boolean?,
    val subcategories: List<Subcategory>,
)
