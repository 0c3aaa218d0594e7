/*
 * Draws a full-screen, centred block with a title, a message and one update button that opens the
 * store page for this package.
 */
package com.obmebex.android.jobsearch.forcedupgrade

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import com.obmebex.android.jobsearch.R

/** The forced-upgrade block: this version may no longer be used; the button opens the app's store page. */
@Composable
fun BlockAppScreen() {
    val context = LocalContext.current
    MaterialTheme {
        // The column fills the screen with 32 dp of padding on each side and centres its content
        // both ways.
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.block_app_title), style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            // The vertical padding keeps the message 16 dp from the title above it and from the
            // button below it.
            Text(stringResource(R.string.block_app_message), modifier = Modifier.padding(vertical = 16.dp), textAlign = TextAlign.Center)
            Button(onClick = {
                val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
                try {
                    context.startActivity(store)
                } catch (e: ActivityNotFoundException) {
                    Logger.warn("BlockAppScreen", "No app store to update from", e)
                }
            }) {
                Text(stringResource(R.string.block_app_update))
            }
        }
    }
}
