/*
 * Shows a phone-number capture web page inside a Compose screen and moves on to the interview room
 * once the page gives an interview URL. onCreateView resolves the URL, with saved state first and
 * the arguments second. It then logs a screen view and builds a ModalWebview with an error
 * component and an interview-URL component, and passes it to VipLobbyPhoneNumberScreen with
 * callbacks. The error component sets the view model's error flag, and loadPhoneNumberUrl clears
 * it before loading again. Every logged event carries rsvpUuid, so onCreateView sets that field
 * before its first log call.
 */
package com.obmebex.android.jobsearch.vip

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.viewModels
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import com.google.accompanist.themeadapter.material.MdcTheme
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.obmebex.android.jobsearch.LaunchActivity
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.eventlog.EventLogger
import com.obmebex.android.jobsearch.maingraph.MainGraphViewModel
import com.obmebex.android.jobsearch.maingraph.activityViewModel
import com.obmebex.android.jobsearch.postapply.PostApplyRequest
import com.obmebex.android.jobsearch.vip.vipInterviewRoom.VipInterviewRoomFragmentArgs
import com.obmebex.android.jobsearch.webview.WebViewFragment
import com.obmebex.android.jobsearch.webview.WebViewOrigin
import com.obmebex.android.jobsearch.webview.WebViewProvider
import com.obmebex.android.jobsearch.webview.component.WebViewErrorComponent
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebViewComponent
import com.obmebex.android.jsmappservices.bridge.ShowSearchOverlayData
import com.misanor.eventlogger.slog.SlogEvent
import com.misanor.eventlogger.slog.SlogEventFactory
import analytics.EventContext as EventLogService
import com.obmebex.android.jobsearch.IndeedLogger as AppLog
import org.koin.android.ext.android.inject

class VipLobbyPhoneNumberWebViewFragment : WebViewFragment() {
    private val slogLogger = SlogEventFactory()
    private val eventLogger: EventLogService by inject()
    private val mainGraphViewModel by activityViewModel<MainGraphViewModel>()
    private val vipViewModel by viewModels<VipLobbyPhoneNumberViewModel>()
    private val webViewComponents: MutableList<WebViewComponent> = mutableListOf()
    /**
     * Registered as a property initializer so registration happens while the fragment is
     * constructed, as the Activity Result API requires. The launcher is handed to the web view
     * builder.
     */
    private val activityResultLauncher = registerForActivityResult(StartActivityForResult()) { onActivityResult(it) }
    /**
     * Set in onCreateView, and empty when the argument is absent. Any log call before onCreateView
     * would throw, because addRsvpToImpression reads this field.
     */
    private lateinit var rsvpUuid: String
    private lateinit var webView: ModalWebview
    private lateinit var activity: LaunchActivity
    private lateinit var url: String

    private fun onActivityResult(result: ActivityResult) {}

    /**
     * Called by VipInterviewUrlComponent. The room id, the full URL and rsvpUuid travel in that
     * order as the interview room fragment's arguments.
     */
    private fun onInterviewUrlReceived(interviewUrl: String) {
        val roomId = extractRoomId(interviewUrl)
        findNavController().navigate(
            R.id.vipInterviewRoomFragment,
            VipInterviewRoomFragmentArgs(roomId, interviewUrl, rsvpUuid).toBundle())
    }

    // The room id is the path segment that follows "/rooms/"
    private fun extractRoomId(url: String): String {
        val path = Uri.parse(url).path.toString()
        return path.substringAfter("/rooms/").substringBefore("/")
    }

    private fun onIgnoredUrl(url: String) {}

    private fun onSearchOverlayUnexpected(overlayData: ShowSearchOverlayData) {
        AppLog.e("vip-lobby-step3-phone-number-webview", "onShowSearchOverlay called unexpectedly", false, Exception())
    }

    private fun onPostApplyUnexpected(postApply: PostApplyRequest) {
        AppLog.e("vip-lobby-step3-phone-number-webview", "onPostApplyRequest called unexpectedly", false, Exception())
    }

    private fun loadPhoneNumberUrl() {
        // The error flag is cleared before loading, so the screen leaves its error state as the
        // load starts.
        vipViewModel.clearError()
        webView.loadUrl(url)
    }

    private fun retryAfterError() {
        // Called by WebViewErrorComponent when the page fails, and sets the flag the screen reads
        // through hasError().
        vipViewModel.setError()
    }

    private fun navigateBack() {
        // Confirmed exits go back through the shared main-graph view model, unlike onBackButton,
        // which pops the back stack itself.
        mainGraphViewModel.navigateBack(findNavController())
    }

    private fun showExitDialog() {
        // The "exit" tap is logged when the dialog opens, and each choice then logs its own tap,
        // so one exit attempt yields two events.
        EventLogger.log(
            eventLogger,
            slogLogger.interactionTapButton(
                "vip-lobby-step3-phone-number-webview",
                "exit"
            ) {
                addRsvpToImpression()
            }
        )
        MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
            .setMessage(resources.getString(R.string.vip_lobby_exit_dialog_message))
            .setNegativeButton(resources.getString(R.string.vip_lobby_exit_dialog_cancel)) { dialog, _ ->
                EventLogger.log(
                    eventLogger,
                    slogLogger.interactionTapButton(
                        "vip-lobby-step3-phone-number-webview",
                        "cancel exit"
                    ) {
                        addRsvpToImpression()
                    }
                )
                dialog.dismiss()
            }
            .setPositiveButton(resources.getString(R.string.vip_lobby_exit_dialog_confirm)) { _, _ ->
                EventLogger.log(
                    eventLogger,
                    slogLogger.interactionTapButton(
                        "vip-lobby-step3-phone-number-webview",
                        "confirm exit"
                    ) {
                        addRsvpToImpression()
                    }
                )
                // Navigation happens only after the confirm tap is logged.
                navigateBack()
            }
            .show()
    }

    private fun SlogEvent.Builder.addRsvpToImpression() {
        // Every interaction and impression on this screen goes through here, so each event gets
        // the same rsvpUuid parameter.
        addParameter("rsvpUuid", rsvpUuid)
    }

    private fun ensureWebView() {
        // Given to the screen as a callback, and delegates to the inherited ensureInitialized
        // under the "webView" key with an empty block.
        ensureInitialized("webView") {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A saved URL takes precedence. On recreation the web view reloads the URL kept by
        // onSaveInstanceState rather than the argument, and with neither present requireNotNull
        // throws IllegalArgumentException.
        url = if (savedInstanceState != null && savedInstanceState.getString("vip-phone-number-webview-url") != null) {
            savedInstanceState.getString("vip-phone-number-webview-url")!!
        } else {
            // Get the phone number capture URL from the arguments
            requireNotNull(arguments?.getString("vipPhoneNumberUrl")) { "VIP phone number capture url is null" }
        }

        rsvpUuid = arguments?.getString("vipRsvpUuid") ?: ""

        // Throws ClassCastException if the host activity is not LaunchActivity. The web view
        // receives it through the { activity } lambda.
        activity = requireActivity() as LaunchActivity

        // Logged only after rsvpUuid is assigned above, since the impression builder reads it.
        EventLogger.log(
            eventLogger,
            slogLogger.impressionScreenView("vip-lobby-step3-phone-number-webview") {
                addRsvpToImpression()
            }
        )

        // The list is refilled each time the view is created, so a second onCreateView on the same
        // instance gives its new web view one pair, not the old one as well.
        webViewComponents.clear()
        webViewComponents.addAll(
            listOf(
                WebViewErrorComponent { retryAfterError() },
                VipInterviewUrlComponent(
                    ::onInterviewUrlReceived,
                    ::onIgnoredUrl
                )
            )
        )

        // A new web view is built on each onCreateView with the current components. The cast
        // throws if the builder returns another WebView type.
        webView = WebViewProvider.create(
            url,
            webViewComponents,
            activityResultLauncher,
            { activity },
            ::onPostApplyUnexpected,
            onShowSearchOverlay = ::onSearchOverlayUnexpected,
            location = WebViewOrigin.Vip
        ).build() as ModalWebview

        // The screen gets the web view through the { webView } lambda, so it reads whatever
        // instance the field holds when it asks.
        return ComposeView(requireContext()).apply {
            setContent {
                MdcTheme(setDefaultFontFamily = true) {
                    VipLobbyPhoneNumberScreen(
                        { onBackButton(this@apply) },
                        ::showExitDialog,
                        { webView },
                        vipViewModel.hasError(),
                        ::ensureWebView,
                        ::loadPhoneNumberUrl
                    )
                }
            }
        }
    }

    /**
     * Uses the ComposeView's own nav controller to pop, after logging the tap with rsvpUuid.
     */
    private fun onBackButton(view: View) {
        EventLogger.log(
            eventLogger,
            slogLogger.interactionTapButton(
                "vip-lobby-step3-phone-number-webview",
                "back button"
            ) {
                addRsvpToImpression()
            }
        )
        view.findNavController().popBackStack()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the key that onCreateView checks first on recreation. A fragment restored on
        // the back stack has no view yet, so no url; onCreateView then reads the arguments again.
        if (::url.isInitialized) outState.putString("vip-phone-number-webview-url", url)
    }
}
