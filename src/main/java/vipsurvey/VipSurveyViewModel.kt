package vipsurvey

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.obmebex.android.jobsearch.vip.VipService
import org.json.JSONArray
import org.json.JSONObject

/** The answers of the post-interview survey: one choice for each of its four questions, and free text. */
data class VipSurveyState(val choices: List<String?> = List(QUESTIONS) { null }, val answer: String = "") {
    // Unanswered questions go out as JSON null, so the array always has one entry per question,
    // e.g. ["a",null,null,null].
    fun toJson(): JSONObject = JSONObject().put("choices", JSONArray(choices.map { it ?: JSONObject.NULL })).put("answer", answer)

    // question must be 0 until QUESTIONS, or the assignment throws IndexOutOfBoundsException; the
    // list is copied first, so earlier states keep their choices.
    fun withChoice(question: Int, choice: String): VipSurveyState = copy(choices = choices.toMutableList().also { it[question] = choice })

    companion object {
        const val QUESTIONS = 4
    }
}

/** The survey of the activity form (VipSurveyActivity): the answers, sent along when the participant is deleted. */
class VipSurveyViewModel : ViewModel() {
    private val service = VipService()
    /**
     * Compose state, so a composition reading getSurveyState() is redrawn when a choice or the
     * answer changes.
     */
    private var state by mutableStateOf(VipSurveyState())

    fun getSurveyState(): VipSurveyState = state

    /**
     * Question indices are 0-based: first is 0, fourth is 3.
     */
    fun selectFirstChoice(choice: String) = select(0, choice)

    fun selectSecondChoice(choice: String) = select(1, choice)

    fun selectThirdChoice(choice: String) = select(2, choice)

    fun selectFourthChoice(choice: String) = select(3, choice)

    /** The survey is closed with [text] as its free-text answer. */
    fun onCloseClicked(text: String) {
        state = state.copy(answer = text)
    }

    /** Deletes the participant at the backend, sending the [survey] answers along. */
    suspend fun deleteParticipant(participantId: String, survey: VipSurveyState): Boolean =
        service.deleteParticipant(participantId, survey.toJson())

    private fun select(question: Int, choice: String) {
        state = state.withChoice(question, choice)
    }
}
