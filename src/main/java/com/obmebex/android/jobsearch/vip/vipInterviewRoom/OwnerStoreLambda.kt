package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import androidx.fragment.app.O_2
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class OwnerStoreLambda(
	private val ownerDelegate: kotlin.Lazy<ViewModelStoreOwner>,
) : () -> ViewModelStore {
	override fun invoke(): ViewModelStore {
		// Forces the lazy owner and returns its store, so view models live as long as that owner.
		return O_2.a(ownerDelegate).viewModelStore
	}
}
