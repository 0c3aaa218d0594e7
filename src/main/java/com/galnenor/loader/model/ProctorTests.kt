/*
 * Maps string keys to test specs that carry an optional hot-load flag.
 */
package com.galnenor.loader.model

import androidx.annotation.Keep

@Keep
data class ProctorTests(
    val tests: Map<String, TestSpec>,
) {

    @Keep
    data class TestSpec(
        val isHotLoadSafe: Boolean? = null,
    )
}
