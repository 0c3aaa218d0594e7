package ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import theme.AppTheme

/** The frame of the VIP screens: the app theme, full screen when [enabled]. */
@Composable
fun VipLobbyScaffold(enabled: Boolean, content: @Composable () -> Unit) {
    // When [enabled], the system bars are hidden and the content is drawn behind them.
    AppTheme(fullScreen = enabled) {
        Surface(Modifier.fillMaxSize()) { content() }
    }
}
