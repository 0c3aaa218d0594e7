/*
 * Hosts a WebView screen and shares a PassportViewModel with its activity. Each onStart registers
 * CookieFlushObserver on the view model's sharedCookiesDao, configures the WebView, and loads a
 * fixed start page only when the WebView has no URL yet.
 */
package com.obmebex.android.jsmappservices.passport

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.obmebex.android.jobsearch.R
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class PassportScreenFragment : Fragment() {
    // Shared with the hosting activity, so the activity acts as the ViewModelStoreOwner
    private val passportViewModel: PassportViewModel by sharedViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_passport_screen, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // The fragment is the lifecycle owner, and since onStart runs on every restart, this call
        // repeats with the same singleton observer.
        passportViewModel.sharedCookiesDao
            .observe(
                this,
                CookieFlushObserver
            )

        // requireView throws if no view exists, so this setup depends on onCreateView having
        // inflated the layout.
        requireView().findViewById<WebView>(R.id.passportWebView).settings.javaScriptEnabled = true
        // Together with useWideViewPort, pages are laid out at their viewport width and zoomed out
        // to fit the screen.
        requireView().findViewById<WebView>(R.id.passportWebView).settings.loadWithOverviewMode =
            true
        requireView().findViewById<WebView>(R.id.passportWebView).settings.useWideViewPort = true
        requireView().findViewById<WebView>(R.id.passportWebView).webChromeClient =
            WebChromeClient()

        // A plain WebViewClient keeps link navigation inside this WebView instead of passing URLs
        // to another app.
        requireView().findViewById<WebView>(R.id.passportWebView).webViewClient =
            WebViewClient()
        // The start page is loaded only into a view that has no page yet, so a restart keeps the
        // user's current page.
        if (requireView().findViewById<WebView>(R.id.passportWebView).url == null) {
            requireView().findViewById<WebView>(R.id.passportWebView).loadUrl("https://www.google.com")
        }
    }
}
