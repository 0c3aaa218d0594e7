package com.twilio.util

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.newCoroutineContext

/**
 * Creates independent child [CoroutineScope].
 * Helps to prevent unexpected cancellation in parent scope
 *
 * @param context additional context, that will be added to new scope`s [CoroutineContext]
 * @param jobFactory factory for child scope job creation, [SupervisorJob] by default
 */
internal fun CoroutineScope.newChildCoroutineScope(
    context: CoroutineContext = EmptyCoroutineContext,
    jobFactory: (Job) -> Job = { SupervisorJob(it) }
): CoroutineScope = CoroutineScope(newCoroutineContext(context + jobFactory(coroutineContext.job)))
