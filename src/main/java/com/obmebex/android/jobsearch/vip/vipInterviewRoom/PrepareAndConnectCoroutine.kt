package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import kotlinx.coroutines.CoroutineScope

// Coroutine launched while preparing and connecting to the room; it does no work
internal class PrepareAndConnectCoroutine : suspend (CoroutineScope) -> Unit {
    /**
     * The body is empty, so launching this coroutine does nothing at all.
     */
    override suspend fun invoke(scope: CoroutineScope) {}
}
