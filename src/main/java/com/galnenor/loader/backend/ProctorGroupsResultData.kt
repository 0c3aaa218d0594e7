/*
 * Matrix version string plus TestBucket values keyed by string.
 */
package com.galnenor.loader.backend

import androidx.annotation.Keep
import com.galnenor.common.model.TestBucket

@Keep
data class ProctorGroupsResultData(
    val matrixVersion: String,
    val buckets: Map<String, TestBucket>
)
