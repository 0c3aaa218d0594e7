/*
 * Wraps content in a Material 3 light colour scheme built from the app's colour resources. After
 * each applied composition it adjusts the activity window for full-screen or edge-to-edge display.
 * The window work runs inside a SideEffect and is skipped in the layout editor preview.
 */
package theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.util.findActivity

/**
 * The app's Compose theme: the brand colours of the app's XML theme. [fullScreen] hides the system
 * bars; [edgeToEdge] draws the content behind them.
 */
@Composable
fun AppTheme(fullScreen: Boolean = false, edgeToEdge: Boolean = false, content: @Composable () -> Unit) {
    val view = LocalView.current
    // isInEditMode is true in the layout editor preview, which has no activity window to change.
    if (!view.isInEditMode) {
        SideEffect {
            // If no activity is found, the effect returns and leaves the window unchanged.
            val window = view.context.findActivity()?.window ?: return@SideEffect
            // Either flag lets content draw under the system bars. With neither flag, the call is
            // skipped and the window keeps its current setting.
            if (fullScreen || edgeToEdge) WindowCompat.setDecorFitsSystemWindows(window, false)
            if (fullScreen) {
                WindowInsetsControllerCompat(window, view).apply {
                    hide(WindowInsetsCompat.Type.systemBars())
                    // Hidden bars reappear for a while when the user swipes from a screen edge.
                    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
        }
    }
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.brand_blue),
            primaryContainer = colorResource(R.color.brand_blue_dark),
            secondary = colorResource(R.color.brand_accent),
        ),
        content = content,
    )
}
