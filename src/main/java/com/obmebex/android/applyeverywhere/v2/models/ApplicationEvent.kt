/*
 * Body for sendEvent: a list of free-form maps serialized as JSON.
 */
package com.obmebex.android.applyeverywhere.v2.models

import androidx.annotation.Keep

@Keep
data class ApplicationEvent(
    val data: List<Map<String, Any>>
)
