/*
 * Adapts an untyped producer into a ViewModelStoreOwner supplier by casting its result.
 */
package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import androidx.lifecycle.ViewModelStoreOwner

class OwnerProducerLambda(
	private val ownerProducer: () -> Any?,
) : () -> ViewModelStoreOwner {
	override fun invoke(): ViewModelStoreOwner {
		// Any result that is not a ViewModelStoreOwner, null included, makes the cast throw.
		return ownerProducer.invoke() as ViewModelStoreOwner
	}
}
