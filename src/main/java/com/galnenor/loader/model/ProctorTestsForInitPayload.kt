/*
 * Maps string keys to test specs, reusing the nested TestSpec type from InitProctorGroupsPayload.
 */
package com.galnenor.loader.model

import androidx.annotation.Keep
import com.galnenor.loader.backend.InitProctorGroupsPayload

@Keep
data class ProctorTestsForInitPayload(
    val tests: Map<String, InitProctorGroupsPayload.ProctorSpecification.TestSpec>
)
