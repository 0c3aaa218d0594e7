/*
 * Pairs a field name with the string to inject into it.
 */
package com.obmebex.android.applyeverywhere.v1.models

import androidx.annotation.Keep

@Keep
data class FieldSetter(
    val field: String,
    val inject: String
)
