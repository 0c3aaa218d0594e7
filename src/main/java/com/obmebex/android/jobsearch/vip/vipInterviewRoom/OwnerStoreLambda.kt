/*
 * Gives the ViewModelStore of the lazily resolved owner, creating that owner on first use.
 */
package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class OwnerStoreLambda(
	private val ownerDelegate: kotlin.Lazy<ViewModelStoreOwner>,
) : () -> ViewModelStore {
	override fun invoke(): ViewModelStore {
		return ownerDelegate.value.viewModelStore
	}
}
