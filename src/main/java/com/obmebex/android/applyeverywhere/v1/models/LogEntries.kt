/*
 * Groups one key with its values, where the Set drops duplicates.
 */
package com.obmebex.android.applyeverywhere.v1.models

import androidx.annotation.Keep

@Keep
data class LogEntries(
    val key: String,
    val values: Set<String>
)
