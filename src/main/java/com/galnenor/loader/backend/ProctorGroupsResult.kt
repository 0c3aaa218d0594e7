/*
 * Pairs result data with a required Long update interval.
 */
package com.galnenor.loader.backend

import androidx.annotation.Keep

@Keep
data class ProctorGroupsResult(
    val proctorResult: ProctorGroupsResultData,
    val proctorResultUpdateInterval: Long
)
