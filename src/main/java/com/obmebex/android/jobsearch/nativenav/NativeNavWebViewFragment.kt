/*
 * Shows a native-nav route's page in a ModalWebview built in code. Its chrome client can open the
 * file chooser and hand the chosen result back to the page.
 */
package com.obmebex.android.jobsearch.nativenav

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.obmebex.android.jobsearch.HomepagePrefs
import com.obmebex.android.jobsearch.webview.component.ActivityWebviewComponent
import com.obmebex.android.jobsearch.webview.component.DefaultWebviewComponent
import com.obmebex.android.jobsearch.webview.component.LaunchActivityWebviewComponent
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebChromeClientHolder
import com.obmebex.android.jobsearch.webview.WebViewFragment
import nativenavui.NativeNavDestination

/** The nativeNavWebViewFragment destination: the site's page of a native-nav route, in a web view. */
class NativeNavWebViewFragment : WebViewFragment() {
    private lateinit var webview: ModalWebview

    /**
     * This is registered as a field because activity-result launchers must be registered before
     * the fragment is created. The result reaches the chrome client with the page's current URL,
     * or "" when there is none.
     */
    private val fileChooserLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        chromeClient.onActivityResult(webview.url.orEmpty(), result.resultCode, result.data)
    }
    /**
     * It is lazy because it needs the launcher above, and the launcher's callback in turn reaches
     * it.
     */
    private val chromeClient: WebChromeClientHolder by lazy { WebChromeClientHolder(fileChooserLauncher) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity()
        webview = ModalWebview(activity)
        webview.webChromeClient = chromeClient
        webview.install(listOf(DefaultWebviewComponent(), ActivityWebviewComponent(activity), LaunchActivityWebviewComponent(activity)))
        val route = NativeNavDestination.fromBundle(requireArguments()).route
        // Leading slashes are trimmed so the route appends directly to the homepage URL; "/jobs"
        // and "jobs" load the same page.
        webview.loadUrl(HomepagePrefs(activity).getMobileHomepageWithScheme() + route.trimStart('/'))
        return webview
    }
}
