/*
 * Body for createApplication; language and country may be null.
 */
package com.obmebex.android.applyeverywhere.v2.models

import androidx.annotation.Keep

@Keep
data class ApplicationRequest(
    val device: Device,
    val job: Job,
    val metadata: Metadata,
    val language: String?,
    val country: String?
)
