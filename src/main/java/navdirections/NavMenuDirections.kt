package navdirections

import android.os.Bundle
import androidx.navigation.NavDirections
import com.obmebex.android.jobsearch.R

/** The nav graph's global actions of the native navigation menu (Safe Args class, written by hand). */
class NavMenuDirections private constructor() {
    /**
     * A data class, so two directions to the same route compare equal.
     */
    private data class ToRoute(val route: String) : NavDirections {
        override val actionId: Int = R.id.toRoute
        /**
         * A new Bundle on every read; the "route" key must match the destination's argument name.
         */
        override val arguments: Bundle get() = Bundle().apply { putString("route", route) }
    }

    companion object {
        /** To the page of [route] in the native nav web view. */
        fun toRoute(route: String): NavDirections = ToRoute(route)
    }
}
