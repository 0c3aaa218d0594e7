package content

import android.view.View
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.vip.VipTopBar

/** The phone-number page of the activity lobby: back and close, and the page's web view from [webViewFactory]. */
@Composable
fun PhoneNumberWebViewContent(onCloseClick: () -> Unit, onBackClick: () -> Unit, webViewFactory: () -> View) {
    Column(Modifier.fillMaxSize()) {
        VipTopBar(onBack = onBackClick, onExit = onCloseClick, exitLabel = R.string.vip_close)
        // The factory runs only when the view is first created. Recompositions keep that view and
        // do not call a new webViewFactory.
        AndroidView(factory = { webViewFactory() }, modifier = Modifier.fillMaxSize())
    }
}
