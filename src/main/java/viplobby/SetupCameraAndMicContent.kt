/*
 * Lays out the lobby's camera-and-microphone setup screen: a top bar, then a title, an explanation
 * and one button. It holds no state, and every action goes up through the three callbacks.
 */
package viplobby

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.vip.VipTopBar

/** The activity lobby's first screen: asks for camera and microphone access. */
@Composable
fun SetupCameraAndMicContent(onClose: () -> Unit, onExit: () -> Unit, onRequestPermissions: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        // The back action is labelled vip_close and calls onClose. The exit action calls onExit.
        VipTopBar(onBack = onClose, onExit = onExit, backLabel = R.string.vip_close)
        Column(Modifier.padding(24.dp)) {
            Text(stringResource(R.string.vip_setup_title))
            Text(stringResource(R.string.vip_permissions_needed))
            // The button only calls onRequestPermissions. The permission request itself is made by
            // the caller.
            Button(onClick = onRequestPermissions) { Text(stringResource(R.string.vip_allow_access)) }
        }
    }
}
