package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import kotlinx.coroutines.CoroutineScope

// Coroutine launched while handling the audio device selection; it does no work
internal class AudioDeviceSelectionCoroutine : suspend (CoroutineScope) -> Unit {
    /**
     * The body is empty, so launching this coroutine does nothing at all.
     */
    override suspend fun invoke(scope: CoroutineScope) {}
}
