/*
 * Wraps a string-to-string map; @Keep stops code shrinking from removing or renaming it.
 */
package com.galnenor.loader.model

import androidx.annotation.Keep

@Keep
data class ProvidedContext(
    val providedContext: Map<String, String>,
)
