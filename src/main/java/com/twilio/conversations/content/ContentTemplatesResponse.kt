/*
 * Pairs one page of decoded templates with its paging metadata.
 */
package com.twilio.conversations.content

import kotlinx.serialization.Serializable

@Serializable internal data class ContentTemplatesResponse(val templates: List<ContentTemplate>, val meta: ContentTemplatesMeta)
