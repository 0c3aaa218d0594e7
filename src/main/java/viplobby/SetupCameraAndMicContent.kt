package viplobby

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obmebex.android.jobsearch.R

/** The activity lobby's first screen: asks for camera and microphone access. */
@Composable
fun SetupCameraAndMicContent(onClose: () -> Unit, onExit: () -> Unit, onRequestPermissions: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onClose) { Text(stringResource(R.string.vip_close)) }
            TextButton(onClick = onExit) { Text(stringResource(R.string.vip_exit)) }
        }
        Column(Modifier.padding(24.dp)) {
            Text(stringResource(R.string.vip_setup_title))
            Text(stringResource(R.string.vip_permissions_needed))
            Button(onClick = onRequestPermissions) { Text(stringResource(R.string.vip_allow_access)) }
        }
    }
}
