/*
 * Compose view of the native navigation menu. It takes its items and two callbacks and keeps no
 * state of its own. Back goes to onBackClick, and a tap on a row hands that row's NavMenuItem to
 * onMenuItemSelected.
 */
package nativenavui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nativenavmodel.NavMenu.NavMenuItem

/** The native navigation menu: a back button and one row per item. */
@Composable
fun NavMenuContent(
    items: List<NavMenuItem>,
    onBackClick: () -> Unit,
    onMenuItemSelected: (NavMenuItem) -> Unit,
) {
    MaterialTheme {
        Column(Modifier.fillMaxSize()) {
            // With an empty item list, this Back button is the only thing shown.
            TextButton(onClick = onBackClick, modifier = Modifier.padding(8.dp)) { Text("Back") }
            // Each item becomes one tappable title row; clickable comes before padding, so the
            // whole padded area answers the tap.
            items.forEach { item ->
                Text(
                    item.title,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.fillMaxWidth().clickable { onMenuItemSelected(item) }.padding(horizontal = 24.dp, vertical = 16.dp),
                )
                // A divider follows every row, the last one included.
                Divider()
            }
        }
    }
}
