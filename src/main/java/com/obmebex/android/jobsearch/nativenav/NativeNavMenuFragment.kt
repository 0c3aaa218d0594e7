/*
 * Shows a Compose navigation menu and routes the user on from it. onCreateView builds the menu
 * from the shared NavMenuItems list, and onViewCreated registers a back handler and logs a screen
 * view. Both a back press and the menu's back button go to the route passed in the fragment
 * arguments. Picking an item logs a click and opens the web-view destination with that item's
 * route.
 */
package com.obmebex.android.jobsearch.nativenav

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.compose.ui.platform.ComposeView
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.obmebex.android.jobsearch.LaunchActivity
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.eventlog.EventLogger
import eventlogging.NativeNavMenuAnalytics
import eventstore.NavMenuStore
import base.BaseFragment
import nativenavconfig.NavMenuItems
import nativenavmodel.NavMenu.NavMenuItem
import nativenavui.NativeNavDestination
import nativenavui.NativeNavMenuFragmentArgs
import nativenavui.NavMenuContent
import navdirections.NavMenuDirections
import org.koin.android.ext.android.inject

/**
 * Fragment that displays the Compose-based native navigation menu.
 */
class NativeNavMenuFragment : BaseFragment() {

    private val args: NativeNavMenuFragmentArgs by navArgs()
    private val navMenuStore: NavMenuStore by inject()
    private lateinit var activity: LaunchActivity
    private val analytics: NativeNavMenuAnalytics = NativeNavMenuAnalytics()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return ComposeView(requireContext()).apply {
            // When the item list is empty, no content is set, so the view stays blank.
            if (NavMenuItems.items.isNotEmpty()) {
                setContent {
                    NavMenuContent(
                        items = NavMenuItems.items,
                        onBackClick = { navigateToRoute() },
                        onMenuItemSelected = { onMenuItemSelected(it) },
                    )
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host activity must be a LaunchActivity, or this cast throws a ClassCastException.
        activity = requireActivity() as LaunchActivity
        // Because the callback is tied to viewLifecycleOwner, it is removed when the view is
        // destroyed, and a recreated view registers it again.
        activity.onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            backPressCallback,
        )
        EventLogger.log(navMenuStore, analytics.screenView("native-nav-menu"))
    }

    /**
     * The callback is enabled from construction, so while it is registered it handles every back
     * press in place of the default back behaviour.
     */
    private val backPressCallback =
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                navigateToRoute()
            }
        }

    private fun onMenuItemSelected(item: NavMenuItem) {
        EventLogger.log(navMenuStore, analytics.menuClick("native-nav-menu", item.key))
        val navController = findNavController()
        navController.navigate(
            R.id.nativeNavWebViewFragment,
            NativeNavDestination(item.route as String).toBundle(),
        )
    }

    private fun navigateToRoute() {
        val action = NavMenuDirections.toRoute(args.route)
        findNavController().navigate(action)
    }
}
