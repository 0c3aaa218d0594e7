/*
 * One suggested value with an integer rank; no ordering is enforced here.
 */
package com.obmebex.android.applyeverywhere.v1.models

import androidx.annotation.Keep

@Keep
data class Suggestion(
    val value: String,
    val rank: Int
)
