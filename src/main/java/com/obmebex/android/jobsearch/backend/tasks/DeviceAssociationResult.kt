/*
 * Serializable result carrying a single success flag for device association.
 */
package com.obmebex.android.jobsearch.backend.tasks

import kotlinx.serialization.Serializable

@Serializable
data class DeviceAssociationResult(
    val success: Boolean
)
