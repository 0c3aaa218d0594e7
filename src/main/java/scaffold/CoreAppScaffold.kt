package scaffold

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obmebex.android.jobsearch.R
import theme.AppTheme

/** The frame of the app's activity screens: the app theme and, unless [hideTopAppBar], the app's title bar. */
@Composable
fun CoreAppScaffold(hideTopAppBar: Boolean = false, content: @Composable () -> Unit) {
    // Uses the default theme, so the system bars stay and the content fits inside them.
    AppTheme {
        Surface(Modifier.fillMaxSize()) {
            Column {
                // The title is the column's first row, so the content starts below it rather than
                // under it.
                if (!hideTopAppBar) Text(stringResource(R.string.app_name), Modifier.padding(16.dp))
                content()
            }
        }
    }
}
