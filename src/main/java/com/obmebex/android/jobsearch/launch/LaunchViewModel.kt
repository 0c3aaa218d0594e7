package com.obmebex.android.jobsearch.launch

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obmebex.android.jobsearch.proctor.ProctorGroups
import kotlinx.coroutines.launch

/** State of the launch screen, shared by LaunchActivity and [LaunchScreenFragment]. */
class LaunchViewModel : ViewModel() {
    private var continueAnimation = true
    private val startUpDone = MutableLiveData(false)
    private val startUpFailure = MutableLiveData<Exception?>(null)

    /** True once the start-up work is done (LaunchActivity then opens the web shell). */
    fun startUpDone(): LiveData<Boolean> = startUpDone

    /** The start-up failure (LaunchActivity then shows the error screen), or null. */
    fun startUpFailure(): LiveData<Exception?> = startUpFailure

    /** The logo loop runs until the start-up work is done. */
    fun shouldContinueAnimation(): Boolean = continueAnimation

    /** Runs the app's start-up work; the launch animation stops when it is done. */
    fun startUp() {
        // viewModelScope cancels the work if the view model is cleared. A second call starts a
        // second run.
        viewModelScope.launch {
            val failure = ProctorGroups.startUp()
            // The animation stops on failure too, and before either LiveData is set.
            continueAnimation = false
            // Each run sets exactly one of the two. viewModelScope runs on the main thread, so
            // setting .value is allowed here.
            if (failure != null) startUpFailure.value = failure else startUpDone.value = true
        }
    }
}
