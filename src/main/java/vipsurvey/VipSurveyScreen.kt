/*
 * Lays out the post-interview survey as one scrolling column: a close button, a title, the four
 * questions and a free-text answer. It reads state only to pass it to SurveyQuestions, and every
 * change goes out through the callbacks, so the caller owns the answers.
 */
package vipsurvey

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.vip.SurveyAnswer
import com.obmebex.android.jobsearch.vip.SurveyQuestions

/** The survey of VipSurveyActivity: four questions ([onFirstChoice]…[onFourthChoice]) and free text. */
@Composable
fun VipSurveyScreen(
    state: VipSurveyState,
    onClose: () -> Unit,
    onSubmit: (String) -> Unit,
    onFirstChoice: (String) -> Unit,
    onSecondChoice: (String) -> Unit,
    onThirdChoice: (String) -> Unit,
    onFourthChoice: (String) -> Unit,
) {
    // The whole form scrolls as one column when it is taller than the screen.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Arrangement.End puts the close button at the end of the row, on the right in
        // left-to-right layouts.
        Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onClose) { Text(stringResource(R.string.vip_close)) }
        }
        Text(stringResource(R.string.vip_survey_title), Modifier.padding(16.dp))
        // The callbacks are passed in question order, first to fourth.
        SurveyQuestions(state, listOf(onFirstChoice, onSecondChoice, onThirdChoice, onFourthChoice))
        // The submitted free text is passed to onSubmit.
        SurveyAnswer(onSubmit)
    }
}
