package com.obmebex.android.jobsearch.webview

import com.misanor.swiperefreshlayoutpatched.SwipeRefreshLayoutPatched
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Ends the pull-to-refresh spinner when the page has loaded, or after [maxDurationMs] at the latest. */
class SwipeRefreshController(
    private val scope: CoroutineScope,
    private val layout: SwipeRefreshLayoutPatched,
    private val maxDurationMs: () -> Long
) {
    private var timeout: Job? = null

    fun onRefreshStarted() {
        timeout?.cancel()
        timeout = scope.launch {
            delay(maxDurationMs())
            layout.isRefreshing = false
        }
    }

    fun onRefreshFinished() {
        timeout?.cancel()
        timeout = null
        layout.isRefreshing = false
    }
}
