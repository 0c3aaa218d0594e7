/*
 * Holds the paging token read from next_token, null when absent.
 */
package com.twilio.conversations.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ContentTemplatesMeta(@SerialName("next_token") val nextToken: String? = null)
