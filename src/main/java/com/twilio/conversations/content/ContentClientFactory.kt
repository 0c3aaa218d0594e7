/*
 * Builds a ContentClient with defaults of 100 templates per page and a five-second cache lifetime;
 * @JvmOverloads gives Java callers overloads that omit the trailing defaults.
 */
package com.twilio.conversations.content

import com.twilio.twilsock.commands.CommandsScheduler
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope

@JvmOverloads
fun createContentClient(
    coroutineScope: CoroutineScope,
    commandsScheduler: CommandsScheduler,
    contentTemplatesUrl: String,
    pageSize: Int = 100,
    cacheTtlInSeconds: Long = 5,
): ContentClient {
    // The count of seconds becomes a Duration, so 5 becomes 5s.
    val cacheTtl = cacheTtlInSeconds.toDuration(DurationUnit.SECONDS)
    return ContentClient(coroutineScope, commandsScheduler, contentTemplatesUrl, pageSize, cacheTtl)
}
