/*
 * Hosts BlockAppScreen in a Compose view, passing it no arguments, state or callbacks.
 */
package com.obmebex.android.jobsearch.forcedupgrade

import base.BaseFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView

class BlockAppFragment : BaseFragment() {

    /**
     * Builds a new ComposeView each time the fragment's view is created.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent { BlockAppScreen() }
        }
}
