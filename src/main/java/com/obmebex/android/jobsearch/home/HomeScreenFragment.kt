package com.obmebex.android.jobsearch.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.obmebex.android.jobsearch.JobSearchApplication
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.debug.DebugScreenFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Home screen of the app.
 */
class HomeScreenFragment : Fragment() {
    /**
     * The view model comes from the activity scope, so the same HomeViewModel instance is shared
     * with other fragments of that activity.
     */
    private val homeViewModel: HomeViewModel by sharedViewModel()

    /**
     * Lifecycle methods
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home_screen, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        //place holder for base lifecylce method
    }

    override fun onStart() {
        super.onStart()

        // The observer is registered in onStart with this fragment as owner; the one of an earlier
        // start is removed first, so a stop/start cycle leaves a single observer.
        homeViewModel.getPlaceholderLiveData().removeObservers(this)
        homeViewModel.getPlaceholderLiveData().observe(this, Observer {
            requireView().findViewById<TextView>(R.id.PlaceHolderText).apply {
                text = it.getDisplayText()
            }
        })

        requireView().findViewById<Button>(R.id.passportScreenButton).setOnClickListener {
            findNavController().navigate(R.id.action_homeScreen_to_passportScreen)
        }

        // Setup tap listener for the debug window.
        requireView().findViewById<TextView>(R.id.PlaceHolderText).setOnClickListener {
            // The debug window opens only for debug, internal or test builds; in other builds a
            // tap on the placeholder text does nothing.
            if (JobSearchApplication.isDebugBuild() || JobSearchApplication.isInternalBuild() || JobSearchApplication.isTestBuild()) {
                showDebugWindow()
            }
        }
    }

    /**
     * View Helper functions
     */

    private fun showDebugWindow() {
        DebugScreenFragment.newInstance().show(parentFragmentManager, "DebugScreenFragment")
    }
}
