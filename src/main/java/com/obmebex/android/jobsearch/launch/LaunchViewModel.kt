package com.obmebex.android.jobsearch.launch

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** State of the launch screen, shared by LaunchActivity and [LaunchScreenFragment]. */
class LaunchViewModel : ViewModel() {
    private var continueAnimation = true

    /** The logo loop runs until the start-up work is done. */
    fun shouldContinueAnimation(): Boolean = continueAnimation

    /** Runs the app's start-up work; the launch animation stops when it is done. */
    fun startUp() {
        viewModelScope.launch {
            continueAnimation = false
        }
    }
}
