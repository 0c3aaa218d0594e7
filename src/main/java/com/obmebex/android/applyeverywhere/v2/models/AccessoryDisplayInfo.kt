/*
 * Mutable display state for a mapped profile, defaulting to null and zero.
 */
package com.obmebex.android.applyeverywhere.v2.models

import androidx.annotation.Keep

@Keep
data class AccessoryDisplayInfo(
    var mappedProfile: String? = null,
    var suggestionCount: Int = 0
)
