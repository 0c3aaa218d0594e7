/*
 * Pairs a proctors map of String to Int with three nullable strings.
 */
package com.obmebex.android.applyeverywhere.v2.models

import androidx.annotation.Keep

@Keep
data class Metadata(
    val proctors: Map<String, Int>,
    val fullProctorString: String?,
    val mobileTrackingKey: String?,
    val mobileViewJobTrackingKey: String? = null
)
