/*
 * Chooses the ViewModel factory for a lazily supplied store owner: the owner's own default factory
 * when it offers one, otherwise the fragment's default factory.
 */
package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class LazyOwnerFactoryLambda(
	private val fragment: Fragment,
	private val ownerDelegate: kotlin.Lazy<ViewModelStoreOwner>,
) : () -> ViewModelProvider.Factory {
	override fun invoke(): ViewModelProvider.Factory {
		// Reading the lazy value creates the owner on the first call, and later calls reuse it.
		val owner = ownerDelegate.value
		return if (owner is HasDefaultViewModelProviderFactory) {
			owner.defaultViewModelProviderFactory ?: fragment.defaultViewModelProviderFactory
		} else {
			fragment.defaultViewModelProviderFactory
		}
	}
}
