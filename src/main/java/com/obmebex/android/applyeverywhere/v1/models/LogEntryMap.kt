/*
 * Bundles an apiToken and a params string with a list of LogEntries.
 */
package com.obmebex.android.applyeverywhere.v1.models

import androidx.annotation.Keep

@Keep
data class LogEntryMap(
    val apiToken: String,
    val params: String,
    val entries: List<LogEntries>
)
