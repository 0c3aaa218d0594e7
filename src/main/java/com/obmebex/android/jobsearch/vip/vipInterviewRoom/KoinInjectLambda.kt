/*
 * Resolves an EventContext from the Koin scope tied to the given component, passing the optional
 * qualifier and parameters through unchanged to select and build the instance.
 */
package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import android.content.ComponentCallbacks
import analytics.EventContext
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class KoinInjectLambda(
	private val component: ComponentCallbacks,
	private val qualifier: Qualifier?,
	private val parameters: (() -> ParametersHolder)?,
) : () -> Any? {
	override fun invoke(): Any? {
		// The lookup runs on every call, so the scope decides whether the same instance comes
		// back.
		return component.getKoinScope().get(EventContext::class, qualifier, parameters)
	}
}
