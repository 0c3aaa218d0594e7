package content

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.obmebex.android.jobsearch.R

/** The phone-number page of the activity lobby: back and close, and the page's web view from [webViewFactory]. */
@Composable
fun PhoneNumberWebViewContent(onCloseClick: () -> Unit, onBackClick: () -> Unit, webViewFactory: () -> View) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onBackClick) { Text(stringResource(R.string.vip_back)) }
            TextButton(onClick = onCloseClick) { Text(stringResource(R.string.vip_close)) }
        }
        AndroidView(factory = { webViewFactory() }, modifier = Modifier.fillMaxSize())
    }
}
