package navigation

import android.net.Uri
import androidx.navigation.NavController
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.util.findActivity
import com.obmebex.android.jsmappservices.webview.WebViewLauncher

/** Where a VIP screen goes when the interview is over. */
object UrlNavigator {
    /** Leaves the VIP screens (the nav_vip graph) and opens [url], the page that follows, when there is one. */
    fun openNextUrl(navController: NavController, url: String) {
        // Pops the whole VIP graph. If it is not on the back stack, going up one screen is the
        // fallback.
        if (!navController.popBackStack(R.id.nav_vip, true)) navController.navigateUp()
        val activity = navController.context.findActivity()
        // With a blank URL or no activity, nothing is opened.
        if (url.isNotBlank() && activity != null) WebViewLauncher.launch(activity, Uri.parse(url))
    }
}
