/*
 * Debug dialog for forcing Proctor test groups. Force passes the input text, trimmed, to the
 * application's forceProctorGroups. Reset passes an empty string, and either button then closes
 * the dialog.
 */
package com.obmebex.android.jobsearch.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.obmebex.android.jobsearch.JobSearchApplication
import com.obmebex.android.jobsearch.R

/** Debug dialog that forces Proctor test groups (e.g. "testname1,testname2") or resets them. */
class DebugProctorScreenFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog?.setTitle(R.string.debug_proctor_title)
        return inflater.inflate(R.layout.fragment_debug_proctor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Requires the Application to be JobSearchApplication; with any other class the cast
        // throws ClassCastException.
        val app = requireActivity().application as JobSearchApplication
        val input = view.findViewById<EditText>(R.id.proctorGroupsInput)
        view.findViewById<Button>(R.id.proctorForceButton).setOnClickListener {
            // Only surrounding whitespace is removed, so " testname1,testname2 " is passed as
            // "testname1,testname2", with inner spaces kept.
            app.forceProctorGroups(input.text.toString().trim())
            dismiss()
        }
        view.findViewById<Button>(R.id.proctorResetButton).setOnClickListener {
            // The same call that Force makes with an empty or all-blank input.
            app.forceProctorGroups("")
            dismiss()
        }
    }

    companion object Companion {
        fun newInstance(): DebugProctorScreenFragment = DebugProctorScreenFragment()
    }
}
