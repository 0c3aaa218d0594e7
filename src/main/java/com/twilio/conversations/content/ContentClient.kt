/*
 * Fetches every content template by following page tokens through the commands scheduler, then
 * keeps the merged list in a cache with a time-to-live, so repeat calls can skip the network.
 */
package com.twilio.conversations.content

import com.twilio.twilsock.commands.CommandsScheduler
import com.twilio.util.expirableValue
import kotlin.properties.Delegates
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope

class ContentClient internal constructor(
    private val coroutineScope: CoroutineScope,
    private val commandsScheduler: CommandsScheduler,
    private val contentTemplatesUrl: String,
    private val pageSize: Int,
    private val cacheTtl: Duration,
) {
    /**
     * While this holds a list, getContentTemplates returns it with no request; a null makes it
     * fetch again.
     */
    private var cachedTemplates: List<ContentTemplate>? by Delegates.expirableValue(coroutineScope, cacheTtl)
    private val commandsConfig = commandsScheduler.config

    suspend fun getContentTemplates(): List<ContentTemplate> {
        cachedTemplates?.let { return it }
        var response = commandsScheduler.post(GetContentTemplatesCommand(coroutineScope, commandsConfig, contentTemplatesUrl, pageSize))
        val result = response.templates.toMutableList()
        // Each later request passes the previous nextToken, and pages are appended in order until
        // a response has no token.
        while (response.meta.nextToken != null) {
            response = commandsScheduler.post(GetContentTemplatesCommand(coroutineScope, commandsConfig, contentTemplatesUrl, pageSize, response.meta.nextToken))
            result.addAll(response.templates)
        }
        // The cache is set only after every page has succeeded; a failing post throws out of the
        // method and leaves the cache unchanged.
        cachedTemplates = result
        return result
    }
}
