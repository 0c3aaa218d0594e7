/*
 * Holds one key with a single string value, unlike LogEntries.
 */
package com.obmebex.android.applyeverywhere.v1.models

import androidx.annotation.Keep

@Keep
data class LogEntry(
    val key: String,
    val value: String
)
