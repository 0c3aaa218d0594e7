package com.obmebex.android.jobsearch.maingraph

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModel
import androidx.navigation.NavController
import com.obmebex.android.jobsearch.R

/** State shared by the screens of LaunchActivity's nav graph (activity-scoped). */
class MainGraphViewModel : ViewModel() {
    /** Leaves the current screen: back to the previous destination of the graph, or out of the activity when there is none. */
    fun navigateBack(navController: NavController) {
        // popBackStack returns false when nothing was popped. Only then is the activity finished,
        // and only if the context is one.
        if (!navController.popBackStack()) {
            (navController.context as? android.app.Activity)?.finish()
        }
    }

    /** Leaves the VIP screens (the nav_vip graph) for the screen that opened them. */
    fun exitVipLobby(navController: NavController) {
        // This pops up to nav_vip, nav_vip included. If nav_vip is not on the back stack, it falls
        // back to a plain back.
        if (!navController.popBackStack(R.id.nav_vip, true)) navigateBack(navController)
    }
}

/** The activity-scoped view model [VM] of this fragment's activity (as `activityViewModels`). */
inline fun <reified VM : ViewModel> Fragment.activityViewModel(): Lazy<VM> = activityViewModels()
