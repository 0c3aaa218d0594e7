/*
 * Produces ViewModel creation extras: a non-null producer wins; otherwise it uses the lazily
 * resolved owner's default extras, or CreationExtras.Empty when the owner offers no defaults.
 */
package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class OwnerExtrasLambda(
	private val extrasProducer: (() -> CreationExtras)?,
	private val ownerDelegate: kotlin.Lazy<ViewModelStoreOwner>,
) : () -> CreationExtras {
	override fun invoke(): CreationExtras {
		// The owner is only resolved when no producer is given.
		return extrasProducer?.invoke() ?: run {
			val owner = ownerDelegate.value
			if (owner is HasDefaultViewModelProviderFactory) {
				owner.defaultViewModelCreationExtras
			} else {
				CreationExtras.Empty
			}
		}
	}
}
