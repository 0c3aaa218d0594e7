/*
 * Holds nullable node attributes, with parent chaining to another instance until a null parent.
 */
package com.obmebex.android.applyeverywhere.v2.models

import androidx.annotation.Keep

@Keep
data class NodeAttributes(
    val id: String?,
    val name: String?,
    val className: String?,
    val tagName: String?,
    val type: String?,
    val parent: NodeAttributes?
)
