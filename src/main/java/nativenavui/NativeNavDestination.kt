package nativenavui

import android.os.Bundle

/** The arguments of the nativeNavWebViewFragment destination (Safe Args class, written by hand): the page's route. */
data class NativeNavDestination(val route: String) {
    fun toBundle(): Bundle = Bundle().apply { putString("route", route) }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): NativeNavDestination =
            NativeNavDestination(requireNotNull(bundle.getString("route")) { "Argument \"route\" is missing and does not have an android:defaultValue" })
    }
}
