/*
 * Hosts a Compose UI in a fragment: onCreateView builds a ComposeView whose content comes from
 * BottomNavComposables.Singletons, and onViewCreated then stores the host activity as a
 * LaunchActivity.
 */
package com.obmebex.android.jobsearch.bottomnav

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import base.BaseFragment
import com.obmebex.android.jobsearch.LaunchActivity
import compose.BottomNavComposables
import holder.ContextHolder
import org.koin.android.ext.android.inject
import services.AppService

// Main screen of the bottom navigation, rendered with Compose.
class BottomNavMainFragment : BaseFragment() {

    private val lazyService = inject<AppService>()

    private val contextHolder = ContextHolder()

    private lateinit var activity: LaunchActivity

    /**
     * No layout is inflated, and the view is built from requireContext(), so this must run while
     * the fragment is attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setContent(BottomNavComposables.Singletons.content())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws ClassCastException unless the host is a LaunchActivity, and the field
        // stays uninitialized until this runs.
        activity = requireActivity() as LaunchActivity
    }
}
