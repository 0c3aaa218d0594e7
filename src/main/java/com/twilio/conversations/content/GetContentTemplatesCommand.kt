/*
 * Fetches one page of content templates over Twilsock and decodes it. A page size and an optional
 * token from the previous page's meta become query parameters, and the reply's status code then
 * picks either a decoded response or a TwilioException.
 */
package com.twilio.conversations.content

import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder

import kotlinx.coroutines.CoroutineScope

import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.BaseCommand
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpRequest
import com.twilio.util.ErrorReason
import com.twilio.util.TwilioException
import com.twilio.util.getOrThrowTwilioException
import com.twilio.util.json

internal class GetContentTemplatesCommand(
    private val coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val contentTemplatesUrl: String,
    private val pageSize: Int,
    private val pageToken: String? = null
) : BaseCommand<ContentTemplatesResponse>(coroutineScope, config) {

    override suspend fun makeRequest(
        twilsock: Twilsock
    ): ContentTemplatesResponse {
        val requestUrl = URLBuilder(contentTemplatesUrl).apply {
            parameters.append("PageSize", pageSize.toString())
            // Left off for the first page; for later pages, pass nextToken from the previous
            // response.
            pageToken?.let { parameters.append("PageToken", it) }
        }.build()
        // Uses the configured HTTP timeout.
        val request = HttpRequest(requestUrl = requestUrl, timeout = config.httpTimeout)

        val response = twilsock.sendRequest(request)

        return when (HttpStatusCode.fromValue(response.statusCode)) {
            HttpStatusCode.OK, HttpStatusCode.Created, HttpStatusCode.NoContent -> {
                // A payload that fails to decode is rethrown as a TwilioException with
                // CannotParse.
                json
                    .runCatching { decodeFromString(ContentTemplatesResponse.serializer(), response.payload) }
                    .getOrThrowTwilioException(ErrorReason.CannotParse)
            }
            // Unavailable, timeout, bad-gateway and rate-limit replies are tagged recoverable;
            // every other status below is tagged permanent.
            HttpStatusCode.ServiceUnavailable, HttpStatusCode.GatewayTimeout, HttpStatusCode.BadGateway, HttpStatusCode.TooManyRequests -> {
                throw TwilioException(parseError(response, ErrorReason.CommandRecoverableError))
            }
            else -> {
                throw TwilioException(parseError(response, ErrorReason.CommandPermanentError))
            }
        }
    }
}
