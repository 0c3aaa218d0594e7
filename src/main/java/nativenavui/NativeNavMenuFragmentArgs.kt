package nativenavui

import android.os.Bundle
import androidx.navigation.NavArgs

/** The arguments of the nativeNavMenu destination (Safe Args class, written by hand): the route to go back to. */
data class NativeNavMenuFragmentArgs(val route: String) : NavArgs {
    fun toBundle(): Bundle = Bundle().apply { putString("route", route) }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): NativeNavMenuFragmentArgs {
            // Sets this app's class loader before any read.
            bundle.classLoader = NativeNavMenuFragmentArgs::class.java.classLoader
            // A bundle without a "route" string throws IllegalArgumentException; there is no
            // default.
            return NativeNavMenuFragmentArgs(requireNotNull(bundle.getString("route")) { "Argument \"route\" is missing and does not have an android:defaultValue" })
        }
    }
}
