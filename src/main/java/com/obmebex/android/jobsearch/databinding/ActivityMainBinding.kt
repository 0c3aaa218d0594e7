/*
 * Gives typed access to the views of activity_main, either by inflating the layout or by wrapping
 * a root that is already inflated. The root must be a LinearLayout, and every other field is found
 * by its id beneath it.
 */
package com.obmebex.android.jobsearch.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.misanor.swiperefreshlayoutpatched.SwipeRefreshLayoutPatched
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.webview.IndeedWebView

/** View binding of `activity_main` (Gradle's generated class, written by hand). */
class ActivityMainBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val webviewContainer: FrameLayout,
    val swipeRefresher: SwipeRefreshLayoutPatched,
    val webview: IndeedWebView,
    val regPromoContainer: FrameLayout,
) {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ActivityMainBinding =
            bind(inflater.inflate(R.layout.activity_main, parent, attachToParent))

        /**
         * The view must be a LinearLayout, or the cast throws ClassCastException; each id is
         * looked up with findViewById under it.
         */
        @JvmStatic
        fun bind(view: View): ActivityMainBinding = ActivityMainBinding(
            view as LinearLayout,
            view.findViewById(R.id.toolbar),
            view.findViewById(R.id.webviewContainer),
            view.findViewById(R.id.swipeRefresher),
            view.findViewById(R.id.webview),
            view.findViewById(R.id.regPromoContainer),
        )
    }
}
