/*
 * Returns the host activity's default ViewModel factory on every call, so the fragment must be
 * attached by then or requireActivity throws.
 */
package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityFactoryLambda(
	private val fragment: Fragment,
) : () -> ViewModelProvider.Factory {
	override fun invoke(): ViewModelProvider.Factory {
		return fragment.requireActivity().defaultViewModelProviderFactory
	}
}
