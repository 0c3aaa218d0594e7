package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import kotlinx.coroutines.CoroutineScope

// Coroutine launched while logging the chat screen mode; it does no work
internal class LogChatScreenModeCoroutine : suspend (CoroutineScope) -> Unit {
    /**
     * The body is empty, so launching this coroutine does nothing at all.
     */
    override suspend fun invoke(scope: CoroutineScope) {}
}
