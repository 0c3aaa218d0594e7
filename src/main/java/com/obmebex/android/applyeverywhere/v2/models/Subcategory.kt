/*
 * Groups a required, possibly empty suggestions list under an id, with optional display texts.
 */
package com.obmebex.android.applyeverywhere.v2.models

import androidx.annotation.Keep

@Keep
data class Subcategory(
    val id: String,
    val title: String? = null,
    val subtitle: String? = null,
    val fillSectionButtonText: String? = null,
    val infoHeading: String? = null,
    val appendWithDelimiterAfterFirstEntry: Boolean = false,
    val suggestions: List<Suggestion>
)
