/*
 * Supplies the hosting activity's view model store, read again on every call.
 */
package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

// Wrapper for activityViewModels ViewModelStore
class ActivityViewModelStoreLambda(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        // Throws if the fragment is not attached to an activity yet.
        return fragment.requireActivity().viewModelStore
    }
}
