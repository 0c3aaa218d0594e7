/*
 * Serializable holder pairing proctor group result data with its update interval.
 */
package com.galnenor.loader.jsonmodels

import kotlinx.serialization.Serializable

@Serializable
data class ProctorGroupsResult(
  val proctorResult: ProctorGroupsResultData,
  val proctorResultUpdateInterval: Long
)
