/*
 * Holds a results model and a ctk string; errors and ipCountry may be null, and all other fields
 * are required.
 */
package com.galnenor.loader.backend

import androidx.annotation.Keep

@Keep
data class InitServiceProctorResult(
    val proctorResultsModel: InitServiceProctorResultsModel,
    val ctkResultsModel: CtkSpecification) {

    @Keep
    data class InitServiceProctorResultsModel(
        val proctorResultUpdateInterval: Long,
        val deviceId: String,
        val errors: List<String>?,
        val forcedProctorGroups: Map<String, Int>,
        val proctorResult: ProctorGroupsResultData,
        val ipCountry: String?)

    @Keep
    data class CtkSpecification(
        val ctk: String)

    /**
     * Built afresh on each read from only the result data and update interval; the other model
     * fields are dropped.
     */
    val legacyProctorResult: ProctorGroupsResult
        get() = ProctorGroupsResult(proctorResult = proctorResultsModel.proctorResult,
                                     proctorResultUpdateInterval = proctorResultsModel.proctorResultUpdateInterval)
}
