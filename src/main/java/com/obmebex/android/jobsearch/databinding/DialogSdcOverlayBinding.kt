/*
 * Gives typed access to the views of dialog_sdc_overlay: a text input layout, its edit text, the
 * candidate RecyclerView and sdcCandidateZrpText, all found by id under a LinearLayout root.
 */
package com.obmebex.android.jobsearch.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.obmebex.android.jobsearch.R

/** View binding of `dialog_sdc_overlay` (Gradle's generated class, written by hand). */
class DialogSdcOverlayBinding private constructor(
    val root: LinearLayout,
    val sdcOverlayTextInputLayout: TextInputLayout,
    val sdcOverlayEditText: TextInputEditText,
    val sdcCandidateList: RecyclerView,
    val sdcCandidateZrpText: TextView,
) {
    companion object {
        /**
         * Callers must pass parent and attach flag. With attachToParent true, inflate returns the
         * parent rather than the new view, so that parent must itself be the LinearLayout bind
         * casts.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogSdcOverlayBinding =
            bind(inflater.inflate(R.layout.dialog_sdc_overlay, parent, attachToParent))

        /**
         * Plain findViewById lookups, so each field takes the first view with that id in the tree.
         */
        @JvmStatic
        fun bind(view: View): DialogSdcOverlayBinding = DialogSdcOverlayBinding(
            view as LinearLayout,
            view.findViewById(R.id.sdcOverlayTextInputLayout),
            view.findViewById(R.id.sdcOverlayEditText),
            view.findViewById(R.id.sdcCandidateList),
            view.findViewById(R.id.sdcCandidateZrpText),
        )
    }
}
