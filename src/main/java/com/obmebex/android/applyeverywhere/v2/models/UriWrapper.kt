/*
 * Wraps one URI string in an immutable value type that @Keep shields from shrinking.
 */
package com.obmebex.android.applyeverywhere.v2.models

import androidx.annotation.Keep

@Keep
data class UriWrapper(
    val uri: String
)
