/*
 * Wraps a fragment as a function that always returns that same instance.
 */
package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import androidx.fragment.app.Fragment

class FragmentLambda(
	private val fragment: Fragment,
) : () -> Fragment {
	override fun invoke(): Fragment {
		return fragment
	}
}
