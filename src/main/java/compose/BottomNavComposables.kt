/*
 * Provides the bottom-navigation main screen's Compose content as one lambda, reached through
 * Singletons.content(). The lambda shows the app name as a heading and the screen's text below it,
 * inside a MaterialTheme.
 */
package compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obmebex.android.jobsearch.R

/** Compose content of the bottom-navigation main screen. */
object BottomNavComposables {
    object Singletons {
        /**
         * Created once, when Singletons is first used, so every content() call hands out the same
         * lambda instance.
         */
        private val content: @Composable () -> Unit = { BottomNavMainContent() }

        fun content(): @Composable () -> Unit = content
    }
}

@Composable
private fun BottomNavMainContent() {
    MaterialTheme {
        Column(Modifier.fillMaxSize().padding(24.dp)) {
            // The app name uses the theme's headlineSmall style, and the main text sits 8 dp below
            // it.
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.bottom_nav_main_text), modifier = Modifier.padding(top = 8.dp))
        }
    }
}
