/*
 * Wraps one list of strings under the key categoryToBeFilled.
 */
package com.obmebex.android.applyeverywhere.v2.models

import androidx.annotation.Keep

@Keep
data class CategoryToBeFilled(
    val categoryToBeFilled: List<String>,
)
