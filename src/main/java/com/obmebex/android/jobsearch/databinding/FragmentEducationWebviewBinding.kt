/*
 * Gives typed access to the views of fragment_education_webview: the close and more buttons, the
 * domain text and the ModalWebview, all found by id under a LinearLayout root.
 */
package com.obmebex.android.jobsearch.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.webview.modal.ModalWebview

/** View binding of `fragment_education_webview` (Gradle's generated class, written by hand). */
class FragmentEducationWebviewBinding private constructor(
    val root: LinearLayout,
    val closeButton: ImageButton,
    val domainText: TextView,
    val moreButton: ImageButton,
    val webview: ModalWebview,
) {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): FragmentEducationWebviewBinding =
            bind(inflater.inflate(R.layout.fragment_education_webview, parent, attachToParent))

        /**
         * The view must be a LinearLayout, or the cast throws ClassCastException.
         */
        @JvmStatic
        fun bind(view: View): FragmentEducationWebviewBinding = FragmentEducationWebviewBinding(
            view as LinearLayout,
            view.findViewById(R.id.closeButton),
            view.findViewById(R.id.domainText),
            view.findViewById(R.id.moreButton),
            view.findViewById(R.id.webview),
        )
    }
}
