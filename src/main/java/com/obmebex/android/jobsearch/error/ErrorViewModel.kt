/*
 * Holds the error screen's state as one immutable ErrorUiState in Compose state, and each setter
 * swaps in a changed copy so that screens reading uiState redraw.
 */
package com.obmebex.android.jobsearch.error

import androidx.annotation.DrawableRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

/** What the error screen shows: the illustration, the state of its two buttons and the loading mark. */
data class ErrorUiState(
    val illustrationVisible: Boolean = true,
    val primaryButtonEnabled: Boolean = true,
    val secondaryButtonEnabled: Boolean = true,
    @DrawableRes val secondaryButtonIcon: Int? = null,
    val loading: Boolean = false,
)

class ErrorViewModel : ViewModel() {
    /**
     * Screens can read this value, but only the setters below replace it. Each replacement is a
     * new object, which is what notifies the readers.
     */
    var uiState by mutableStateOf(ErrorUiState())
        private set

    fun setIllustrationVisible(visible: Boolean) { uiState = uiState.copy(illustrationVisible = visible) }
    fun setSecondaryButtonIcon(@DrawableRes icon: Int) { uiState = uiState.copy(secondaryButtonIcon = icon) }
    fun setPrimaryButtonEnabled(enabled: Boolean) { uiState = uiState.copy(primaryButtonEnabled = enabled) }
    fun setSecondaryButtonEnabled(enabled: Boolean) { uiState = uiState.copy(secondaryButtonEnabled = enabled) }
    fun setLoading(loading: Boolean) { uiState = uiState.copy(loading = loading) }
    /**
     * The reset methods only re-enable a button and leave the other fields, such as the icon or
     * the loading mark, as they are.
     */
    fun resetPrimaryButton() = setPrimaryButtonEnabled(true)
    fun resetSecondaryButton() = setSecondaryButtonEnabled(true)
}
