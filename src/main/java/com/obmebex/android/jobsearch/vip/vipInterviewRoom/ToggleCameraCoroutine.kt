package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import kotlinx.coroutines.CoroutineScope

// Coroutine launched from the view content; it does no work
internal class ToggleCameraCoroutine : suspend (CoroutineScope) -> Unit {
    /**
     * The body is empty, so launching this coroutine does nothing at all.
     */
    override suspend fun invoke(scope: CoroutineScope) {}
}
