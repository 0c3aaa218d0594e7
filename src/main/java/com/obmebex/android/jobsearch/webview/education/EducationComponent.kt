package com.obmebex.android.jobsearch.webview.education

import android.net.Uri
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import com.obmebex.android.jobsearch.util.findActivity
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebViewComponent
import com.obmebex.android.jsmappservices.webview.WebViewLauncher

/**
 * The education page opened from [source]: the dialog stays on the site of [url]; a link to another
 * site opens in the browser.
 */
class EducationComponent(private val source: String, private val url: String) : WebViewComponent {
    /**
     * Parsed once from the constructor's url. The method parameter named url shadows it.
     */
    private val host = Uri.parse(url).host

    override fun shouldOverrideUrlLoading(webview: ModalWebview, url: Uri): Boolean {
        val scheme = url.scheme?.lowercase()
        // Non-web schemes and same-host links (case-insensitive) stay in the web view. A subdomain
        // counts as another site.
        if ((scheme != "http" && scheme != "https") || url.host.equals(host, ignoreCase = true)) return false
        // With no activity to start from, the link loads in the web view instead.
        val activity = webview.context.findActivity() ?: return false
        Logger.info("EducationComponent", "Education page from $source opens $url in the browser")
        WebViewLauncher.launch(activity, url)
        return true
    }
}
