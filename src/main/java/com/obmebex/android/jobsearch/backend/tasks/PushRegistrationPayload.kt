/*
 * Serializable body of five strings: credential type, device platform, app, push token and client
 * version.
 */
package com.obmebex.android.jobsearch.backend.tasks

import kotlinx.serialization.Serializable

@Serializable
data class PushRegistrationPayload(
    val credentialType: String,
    val devicePlatform: String,
    val indeedApp: String,
    val pushToken: String,
    val clientVersion: String,
)
