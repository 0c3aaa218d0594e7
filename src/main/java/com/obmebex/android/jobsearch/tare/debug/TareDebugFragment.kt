/*
 * Hosts a Compose debug screen whose four callbacks either navigate back or ask
 * ServiceLocator.tareLauncher to show a TareRequest. The three launch paths differ only in the
 * request: a default one, a fixed search, or a job URL built from a key the screen supplies. Each
 * launch passes the activity's fragment manager, this fragment's nav controller and the same tag
 * string.
 */
package com.obmebex.android.jobsearch.tare.debug

import base.BaseFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.obmebex.android.jobsearch.maingraph.MainGraphViewModel
import com.obmebex.android.jobsearch.url.UrlBuilder
import com.obmebex.idl.IdlTheme
import debug.TareDebugScreen
import services.ServiceLocator
import tare.TareRequest

class TareDebugFragment : BaseFragment() {
    /**
     * Scoped to the activity, so it is the same instance that other fragments in that activity
     * get.
     */
    private val graphViewModel: MainGraphViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setContent {
                IdlTheme {
                    // The lambdas are passed by position, so their order must match
                    // TareDebugScreen's parameter order.
                    TareDebugScreen(
                        { onDismiss() },
                        { showDefaultDialog() },
                        { showBartenderDialog() },
                        { jobKey -> showJobDetail(jobKey) }
                    )
                }
            }
        }
    }

    private fun onDismiss() {
        graphViewModel.navigateBack(findNavController())
    }

    private fun showDefaultDialog() {
        ServiceLocator.tareLauncher.show(
            requireActivity().supportFragmentManager,
            findNavController(),
            TareRequest.Default(),
            "tare-debug-screen"
        )
    }

    private fun showBartenderDialog() {
        ServiceLocator.tareLauncher.show(
            requireActivity().supportFragmentManager,
            findNavController(),
            TareRequest.Search("Bartender", "Seattle, WA"),
            "tare-debug-screen"
        )
    }

    /**
     * A new UrlBuilder turns the jobKey into a view-job URL, which is wrapped as a Url target.
     */
    private fun showJobDetail(jobKey: String) {
        ServiceLocator.tareLauncher.show(
            requireActivity().supportFragmentManager,
            findNavController(),
            TareRequest.Open(
                TareRequest.Target.Url(UrlBuilder().viewJobUrl(jobKey))
            ),
            "tare-debug-screen"
        )
    }
}
