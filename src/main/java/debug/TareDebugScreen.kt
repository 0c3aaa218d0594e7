/*
 * Debug Compose screen that passes each tap back through the caller's callbacks and keeps only the
 * typed job key as its own state. Each button calls its callback at once. The open-job button
 * forwards the key only once one has been typed.
 */
package debug

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The TARE debug screen: close, open the default TARE dialog, a "Bartender" search, or a job by its key. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TareDebugScreen(
    onDismiss: () -> Unit,
    onDefault: () -> Unit,
    onBartender: () -> Unit,
    onOpenJob: (String) -> Unit,
) {
    // Saved with rememberSaveable, so the typed key survives a configuration change such as
    // rotation.
    var jobKey by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Row {
            // The title takes all the width the Close button leaves, which pushes Close to the
            // row's right end.
            Text("TARE debug", Modifier.weight(1f).padding(top = 12.dp))
            TextButton(onClick = onDismiss) { Text("Close") }
        }
        Button(onClick = onDefault, modifier = Modifier.fillMaxWidth()) { Text("Default") }
        Button(onClick = onBartender, modifier = Modifier.fillMaxWidth()) { Text("Search: Bartender in Seattle, WA") }
        // Each edit is trimmed before it is stored, so " abc " is kept as "abc" and outer spaces
        // never reach onOpenJob.
        OutlinedTextField(
            value = jobKey,
            onValueChange = { jobKey = it.trim() },
            label = { Text("Job key") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Disabled while the key is empty, so onOpenJob never receives an empty string.
        Button(onClick = { onOpenJob(jobKey) }, enabled = jobKey.isNotEmpty(), modifier = Modifier.fillMaxWidth()) { Text("Open job") }
    }
}
