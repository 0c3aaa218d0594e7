/*
 * Nested immutable models: a specification maps test names to TestSpec entries and carries string
 * context pairs, with @Keep against shrinking.
 */
package com.galnenor.loader.backend

import androidx.annotation.Keep

@Keep
data class InitProctorGroupsPayload(
    val proctorSpecification: ProctorSpecification) {

    @Keep
    data class ProctorSpecification(val tests: Map<String, TestSpec>,
                                    val providedContext: Map<String, String>) {

        /**
         * Only fallbackValue and buckets must be supplied; description and payload default to null
         * when omitted.
         */
        @Keep
        data class TestSpec(
            val fallbackValue: Int,
            val buckets: Map<String, Int>,
            val description: String? = null,
            val payload: TestSpecPayload? = null) {

            @Keep
            data class TestSpecPayload(
                val type: String,
                val schema: Map<String, String>)

        }

    }

}
