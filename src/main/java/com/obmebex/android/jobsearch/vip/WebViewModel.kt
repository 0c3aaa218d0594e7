package com.obmebex.android.jobsearch.vip

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

/** The lobby page's state: the permission prompt after a refusal, and whether the page shows the interview as done. */
class WebViewModel : ViewModel() {
    /**
     * Compose state, so the lobby screen recomposes on change. It lives only as long as this
     * ViewModel.
     */
    private var permissionPromptShown by mutableStateOf(false)
    private var interviewedState by mutableStateOf(false)

    fun onPermissionsDenied() {
        permissionPromptShown = true
    }

    fun onPermissionRetry() {
        permissionPromptShown = false
    }

    fun isPermissionPromptShown(): Boolean = permissionPromptShown

    fun isInterviewed(): Boolean = interviewedState

    fun setInterviewed(interviewed: Boolean) {
        interviewedState = interviewed
    }
}
