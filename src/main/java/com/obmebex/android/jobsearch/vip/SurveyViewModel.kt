package com.obmebex.android.jobsearch.vip

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.SavedStateHandle
import vipsurvey.VipSurveyState

/** The survey after the interview (VipSurveyFragment; nav arguments vipParticipantId, vipRsvpUuid). */
class SurveyViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val service = VipService()
    /**
     * A missing argument becomes "", and is sent that way.
     */
    private val participantId: String = savedStateHandle["vipParticipantId"] ?: ""
    private val rsvpUuid: String = savedStateHandle["vipRsvpUuid"] ?: ""

    var state: VipSurveyState by mutableStateOf(VipSurveyState())
        private set

    /** The choice for question [question] (0 until [VipSurveyState.QUESTIONS]). */
    fun selectChoice(question: Int, choice: String) {
        // Replaces the state so that Compose readers redraw.
        state = state.withChoice(question, choice)
    }

    /** Keeps [text] as the free-text answer. */
    fun submit(text: String) {
        // Only stores the text; nothing reaches the backend until send().
        state = state.copy(answer = text)
    }

    /** Sends the answers given so far to the backend. */
    suspend fun send(): Boolean =
        service.submitSurvey(state.toJson().put("participantId", participantId).put("rsvpUuid", rsvpUuid))
}
