package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import kotlinx.coroutines.CoroutineScope

// Fetches a fresh access token and hands it to the conversations client
internal class UpdateTokenCoroutine(
    private val fragment: VipInterviewRoomFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The request is built before the fetch, and the fetch suspends until the token arrives.
        val nextToken = fragment.chatViewModel.fetchToken(fragment.chatViewModel.tokenRequest())
        // With no client yet, the fetched token is dropped without any update.
        fragment.conversationsClient?.updateToken(nextToken, TokenRefreshListener)
    }
}
