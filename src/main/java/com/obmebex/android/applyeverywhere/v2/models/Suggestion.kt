/*
 * Pairs a required id with a name and a value, all non-null.
 */
package com.obmebex.android.applyeverywhere.v2.models

import androidx.annotation.Keep

@Keep
data class Suggestion(
    val id: String,
    val name: String,
    val value: String
)
