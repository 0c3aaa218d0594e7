package com.obmebex.android.jobsearch.sdc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.databinding.DialogSdcOverlayBinding
import kotlinx.coroutines.Job

/**
 * A full-screen overlay of the search form: a text field over a list of suggestions. Its arguments
 * are "requestKey" (the fragment-result key of the pick) and "initialValue" (the text to start with).
 */
abstract class BaseOverlayDialog : DialogFragment() {
    private var _binding: DialogSdcOverlayBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Outside that window the !! throws.
     */
    protected val binding: DialogSdcOverlayBinding get() = _binding!!

    /**
     * Throws when the arguments or "requestKey" are missing, so every newInstance must set it.
     */
    protected val requestKey: String get() = requireArguments().getString("requestKey")!!
    /**
     * Null when there are no arguments or no "initialValue".
     */
    protected val initialValue: String? get() = arguments?.getString("initialValue")

    /** The pending suggestion search; a new one cancels it. */
    protected var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must come before the dialog is built, which is why it is here and not in
        // onCreateView.
        setStyle(STYLE_NO_TITLE, R.style.SdcOverlayDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        DialogSdcOverlayBinding.inflate(inflater, container, false).also { _binding = it }.root

    override fun onDestroyView() {
        super.onDestroyView()
        // The search is cancelled before the binding is dropped, so a late result cannot reach
        // binding, which would throw.
        searchJob?.cancel()
        _binding = null
    }
}
