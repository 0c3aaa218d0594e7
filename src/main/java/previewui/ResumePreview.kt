/*
 * Stateless Compose screen driven entirely by ResumePreviewState; every user action goes back
 * through the callbacks. A close button is always shown. Init adds nothing more, NotAResume adds a
 * note and a choose-again button, and PdfResume shows the file name, the drawn page, page controls
 * and the upload button. Zoom and page changes come back in as a new state, since this function
 * only reads state.zoomed and state.page.
 */
package previewui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obmebex.android.jobsearch.R

/**
 * The resume preview: a close button; for a PDF resume its name, the shown page (a tap zooms in,
 * [pdfPreviewer]), the page switch ([onPageSelected] with the page offset) and the upload button
 * ([onCTAClick]); for another file a note and a button to choose again ([onClose]).
 */
@Composable
fun ResumePreview(
    state: ResumePreviewState,
    isDarkMode: Boolean,
    onClose: () -> Unit,
    onCTAClick: () -> Unit,
    pdfPreviewer: () -> Unit,
    onPageSelected: (Int) -> Unit,
) {
    // The color scheme follows isDarkMode and not the system setting.
    MaterialTheme(colorScheme = if (isDarkMode) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                // Shown in every state, Init included.
                TextButton(onClick = onClose) { Text(stringResource(R.string.resume_preview_close)) }
                when (state) {
                    // Init shows nothing below the close button.
                    ResumePreviewState.Init -> Unit
                    is ResumePreviewState.NotAResume -> {
                        Text(stringResource(R.string.resume_preview_not_a_resume))
                        // Choosing again is the same as closing: both call onClose.
                        Button(onClick = onClose) { Text(stringResource(R.string.resume_preview_choose_again)) }
                    }
                    is ResumePreviewState.PdfResume -> {
                        Text(state.filename, style = MaterialTheme.typography.titleMedium)
                        // When zoomed, the page is twice the screen width; on a 360 dp screen it
                        // becomes 720 dp.
                        val width = LocalConfiguration.current.screenWidthDp.dp * (if (state.zoomed) 2 else 1)
                        // weight(1f) gives the page all the height the other rows leave, so the
                        // page switch and upload button stay on screen. The two scroll states let
                        // a zoomed page be panned both ways.
                        Box(
                            Modifier.weight(1f).fillMaxWidth().clickable(onClick = pdfPreviewer)
                                .verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState())
                        ) {
                            // bitmap is null when the page could not be drawn, so a notice is
                            // shown in its place.
                            if (state.bitmap != null) {
                                // requiredWidth lets the image be wider than the box; the
                                // horizontal scroll is what reveals the rest.
                                Image(state.bitmap.asImageBitmap(), state.filename, Modifier.requiredWidth(width))
                            } else {
                                Text(stringResource(R.string.resume_preview_unavailable))
                            }
                        }
                        // Page controls appear only for more than one page; an unreadable PDF,
                        // with 0 pages, shows none.
                        if (state.pages > 1) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // page is 0-based, so Previous is disabled on the first page and
                                // never asks for -1.
                                TextButton(onClick = { onPageSelected(state.page - 1) }, enabled = state.page > 0) {
                                    Text(stringResource(R.string.resume_preview_previous))
                                }
                                // The label receives the page 1-based; page 2 of 5 passes 3 and 5.
                                Text(stringResource(R.string.resume_preview_page, state.page + 1, state.pages))
                                // Next is disabled on the last page, index pages - 1.
                                TextButton(onClick = { onPageSelected(state.page + 1) }, enabled = state.page < state.pages - 1) {
                                    Text(stringResource(R.string.resume_preview_next))
                                }
                            }
                        }
                        // The upload button is shown for any PDF, even when its page could not be
                        // drawn.
                        Button(onClick = onCTAClick, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.resume_preview_upload))
                        }
                    }
                }
            }
        }
    }
}
