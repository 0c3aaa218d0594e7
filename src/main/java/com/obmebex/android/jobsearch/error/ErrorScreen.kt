/*
 * Draws the error screen in Compose from an ErrorUiState plus texts and click handlers supplied by
 * the caller. The state decides what shows and what can be pressed: whether the illustration
 * appears, whether each button is enabled, whether a spinner comes before the report label, and
 * which icon, if any, comes before the cancel label. The screen keeps no state of its own, so the
 * caller must pass a new ErrorUiState to change it.
 */
package com.obmebex.android.jobsearch.error

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obmebex.android.jobsearch.R

/** The error screen: illustration, title, subtitle, the report button (with a loading mark) and the cancel/retry button. */
@Composable
fun ErrorScreen(
    ui: ErrorUiState,
    title: String,
    subtitle: String,
    reportButtonText: String,
    cancelButtonText: String,
    onSendEmailClick: () -> Unit,
    onCancelClick: () -> Unit,
) {
    // With no arguments, MaterialTheme keeps the theme values already in effect, so titleLarge and
    // bodyMedium come from the enclosing theme or Material 3's defaults.
    MaterialTheme {
        // fillMaxSize comes before padding, so the 24dp margin lies inside the full screen and the
        // content is centered in what remains.
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The spacer is hidden along with the illustration, so no empty gap is left above the
            // title.
            if (ui.illustrationVisible) {
                Image(painterResource(R.drawable.error_illustration), contentDescription = null)
                Spacer(Modifier.height(24.dp))
            }
            Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            // loading only adds the spinner and does not disable the button; the state must also
            // clear primaryButtonEnabled to block repeat taps while a report is being prepared.
            Button(onClick = onSendEmailClick, enabled = ui.primaryButtonEnabled, modifier = Modifier.fillMaxWidth()) {
                if (ui.loading) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(reportButtonText)
            }
            OutlinedButton(onClick = onCancelClick, enabled = ui.secondaryButtonEnabled, modifier = Modifier.fillMaxWidth()) {
                // A null icon leaves only the text; otherwise the drawable resource is drawn at
                // 18dp and marked decorative, so screen readers read only the label.
                ui.secondaryButtonIcon?.let {
                    Icon(painterResource(it), contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                }
                Text(cancelButtonText)
            }
        }
    }
}
