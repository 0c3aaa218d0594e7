/*
 * Wraps an Int serialized under the field name "int"; toString mirrors that name.
 */
package com.misanor.eventlogger.model.avro

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NullableInt(@SerialName("int") val value: Int) {
  override fun toString(): String = "NullableInt(int=$value)"
}
