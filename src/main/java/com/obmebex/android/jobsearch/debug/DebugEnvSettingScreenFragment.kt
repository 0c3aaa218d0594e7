/*
 * Debug dialog for one EnvSetting, named in its arguments. newInstance stores the enum's name, and
 * the setting getter parses it back on each access, so the choice survives recreation. The view
 * shows the address now in use and fills the input with the stored base URL. Save and Reset write
 * through EnvSetting, then close the dialog.
 */
package com.obmebex.android.jobsearch.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.obmebex.android.jobsearch.R

/** Debug dialog that points the app at another server: sets or resets one [EnvSetting] (a base URL). */
class DebugEnvSettingScreenFragment : DialogFragment() {
    /**
     * Throws when the fragment was not made by newInstance: requireArguments fails with no
     * arguments, !! fails with no key, and valueOf fails on an unknown name.
     */
    private val setting: EnvSetting
        get() = EnvSetting.valueOf(requireArguments().getString(ARG_SETTING)!!)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The safe call skips the title when there is no dialog.
        dialog?.setTitle(setting.title)
        return inflater.inflate(R.layout.fragment_debug_env_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        view.findViewById<TextView>(R.id.envSettingCurrent).text =
            getString(R.string.debug_env_current, setting.title, setting.current(context))
        val input = view.findViewById<EditText>(R.id.envSettingInput)
        // Filled in only on first creation, so after recreation the input keeps what the user had
        // typed.
        if (savedInstanceState == null) input.setText(setting.read(context).orEmpty())
        view.findViewById<Button>(R.id.envSettingSaveButton).setOnClickListener {
            setting.write(context, input.text.toString())
            dismiss()
        }
        view.findViewById<Button>(R.id.envSettingResetButton).setOnClickListener {
            // Null clears the stored value, so read returns null and the app uses its own address
            // again.
            setting.write(context, null)
            dismiss()
        }
    }

    companion object Companion {
        private const val ARG_SETTING = "envSetting"

        fun newInstance(setting: EnvSetting): DebugEnvSettingScreenFragment =
            DebugEnvSettingScreenFragment().apply { arguments = Bundle().apply { putString(ARG_SETTING, setting.name) } }
    }
}
