/*
 * Holds one error flag in Compose state, so a composable that reads hasError recomposes when the
 * flag changes.
 */
package com.obmebex.android.jobsearch.vip

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

/** Whether the phone-number page failed to load. */
class VipLobbyPhoneNumberViewModel : ViewModel() {
    /**
     * Starts false, until setError is called.
     */
    private var error by mutableStateOf(false)

    fun hasError(): Boolean = error

    fun setError() {
        error = true
    }

    fun clearError() {
        error = false
    }
}
