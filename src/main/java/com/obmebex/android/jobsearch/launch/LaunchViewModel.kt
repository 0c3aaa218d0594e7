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

    /** True once the start-up work is done (LaunchActivity then opens the web shell). */
    fun startUpDone(): LiveData<Boolean> = startUpDone

    /** The logo loop runs until the start-up work is done. */
    fun shouldContinueAnimation(): Boolean = continueAnimation

    /** Runs the app's start-up work; the launch animation stops when it is done. */
    fun startUp() {
        viewModelScope.launch {
            ProctorGroups.startUp()
            continueAnimation = false
            startUpDone.value = true
        }
    }
}
