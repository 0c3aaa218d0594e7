/*
 * Hosts a VIP lobby web page in a modal web view and connects its JavaScript bridge to native
 * navigation, sign-in and permission handling. onCreateView must run first: it resolves the lobby
 * URL, derives rsvpUuid from it, registers back handling and builds the web view through
 * ModalWebviewFactory with the bridge components. Bridge callbacks drive the rest. An interview
 * URL triggers a permission check and then the interview room; a participant id opens the staging
 * room; a token request runs silent auth or interactive sign-in, and the id token is posted back
 * into the web view. View models hold the screen state that the Compose screen reads, and the
 * activity-scoped ones share rsvpUuid and back navigation with the rest of the app.
 */
package com.obmebex.android.jobsearch.vip

import analytics.EventContext
import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.google.accompanist.themeadapter.material.MdcTheme
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.obmebex.android.jobsearch.LaunchActivity
import com.obmebex.android.jobsearch.StringResources
import com.obmebex.android.jobsearch.StyleResources
import com.obmebex.android.jobsearch.vip.VipNavIds
import com.obmebex.android.jobsearch.auth.AuthManager
import com.obmebex.android.jobsearch.auth.AuthSession
import com.obmebex.android.jobsearch.error.AppError
import com.obmebex.android.jobsearch.eventlog.EventLogger
import com.obmebex.android.jobsearch.maingraph.MainGraphViewModel
import com.obmebex.android.jobsearch.postapply.PostApplyRequest
import com.obmebex.android.jobsearch.proctor.ProctorGroups
import com.obmebex.android.jobsearch.vip.permissions.PermissionsHelper
import com.obmebex.android.jobsearch.vip.permissions.VipPermissions
import com.obmebex.android.jobsearch.webview.ModalWebviewFactory
import com.obmebex.android.jobsearch.webview.WebViewFragment
import com.obmebex.android.jobsearch.webview.WebViewType
import com.obmebex.android.jobsearch.webview.component.AppErrorComponent
import com.obmebex.android.jobsearch.webview.component.AuthTokenComponent
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.WebChromeClientHolder
import com.obmebex.android.jobsearch.webview.modal.WebViewComponent
import com.obmebex.android.jsmappservices.bridge.ShowSearchOverlayData
import com.misanor.eventlogger.slog.InteractionEvent
import com.misanor.eventlogger.slog.InteractionLogger
import interviewroom.InterviewRoomNavigator
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import org.koin.android.ext.android.inject

/**
 * Serves as the analytics screen name, the log tag and the key passed to PermissionsHelper.
 */
private const val CLASS_NAME = "vip-lobby-step1-webview"

private const val PARAM_ID_TOKEN = "token"

/**
 * Bundle key under which onSaveInstanceState stores the lobby URL so a recreated view reloads the
 * same page.
 */
private const val KEY_LOBBY_WEB_VIEW_URL = "vip-lobby-webview-url"

/**
 * Fragment that displays the VIP lobby web page (step 1).
 *
 * When the page reports an interview room URL, the required permissions are
 * checked before navigating to the interview room.
 */
class VipLobbyWebViewFragment : WebViewFragment() {

    // =========================================================================
    // Lazy dependencies
    // =========================================================================

    private val eventTrackerLazy = inject<EventContext>()
    private val eventLogger = InteractionLogger()

    private val permissionsHelper = PermissionsHelper()

    private val webViewComponents = mutableListOf<WebViewComponent>()

    /**
     * The first two view models are scoped to this fragment. The last two are scoped to the
     * activity, so their state is shared with other fragments hosted by the same activity.
     */
    private val vipViewModelLazy = viewModels<VipLobbyViewModel>()
    private val webViewModelLazy = viewModels<WebViewModel>()
    private val interviewViewModelLazy = activityViewModels<RsvpViewModel>()
    private val mainGraphViewModelLazy = activityViewModels<MainGraphViewModel>()

    private val authManagerLazy = inject<AuthManager>()
    private val authSessionLazy = inject<AuthSession>()

    // =========================================================================
    // Properties
    // =========================================================================

    private lateinit var lobbyWebViewUrl: String
    /**
     * These lateinit fields are assigned in onCreateView; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rsvpUuid: String
    private lateinit var activity: LaunchActivity
    private lateinit var webView: ModalWebview
    /**
     * Assigned only in onInterviewUrlReceived, and read later by the permissionLauncher callback,
     * so that callback depends on an interview URL having arrived first.
     */
    private lateinit var remoteParticipantId: String
    private lateinit var interviewRoomUrl: String

    private lateinit var modalWebChromeClient: WebChromeClientHolder

    /**
     * These getters defer Koin and view model resolution until first use, instead of resolving at
     * construction.
     */
    private val eventTrackerInstance: EventContext get() = eventTrackerLazy.value

    private val authManager: AuthManager get() = authManagerLazy.value
    private val authSession: AuthSession get() = authSessionLazy.value

    private val mainGraphViewModel: MainGraphViewModel get() = mainGraphViewModelLazy.value
    private val vipViewModelInstance: VipLobbyViewModel get() = vipViewModelLazy.value
    private val interviewViewModel: RsvpViewModel get() = interviewViewModelLazy.value
    private val webViewModelInstance: WebViewModel get() = webViewModelLazy.value

    // =========================================================================
    // Activity Result Launchers
    // =========================================================================

    private val signInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        authManager.handleSignInResult(
            result.data,
            { idToken -> postIdTokenToWebView(idToken) },
            { },
        )
    }

    /**
     * Hands the result of an activity started from the web view back to the chrome client together
     * with the current page URL, using an empty string when the URL is null.
     */
    private val intentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        modalWebChromeClient.onActivityResult(
            webView.url.orEmpty(),
            result.resultCode,
            result.data,
        )
    }

    /**
     * Always enabled: steps back through the web view history first and leaves the screen only
     * when there is no history left.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                navigateBack()
            }
        }
    }

    /**
     * Ignores the per-permission result map and re-checks every required permission through
     * VipPermissions, so a partial grant still counts as denied.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
        if (VipPermissions.hasAllPermissions()) {
            InterviewRoomNavigator.navigateToInterviewRoom(findNavController(), interviewRoomUrl, remoteParticipantId, rsvpUuid)
        } else {
            webViewModelInstance.onPermissionsDenied()
        }
    }

    // =========================================================================
    // Lifecycle Methods
    // =========================================================================

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Saved state wins over the "vipLobbyUrl" argument; if neither is present the fragment
        // cannot show anything and fails fast.
        lobbyWebViewUrl = savedInstanceState?.getString(KEY_LOBBY_WEB_VIEW_URL)
            ?: arguments?.getString("vipLobbyUrl")
            ?: throw IllegalArgumentException("VIP lobby url is null")

        // The id is the path segment after "/interviews/". For example, a path of
        // "/interviews/42/lobby" gives "42". If the segment is absent, substringAfter returns the
        // whole path, which is then cut at its next slash.
        rsvpUuid = extractInterviewId(lobbyWebViewUrl)

        // Throws ClassCastException if the host activity is not a LaunchActivity.
        activity = requireActivity() as LaunchActivity

        // Bound to viewLifecycleOwner, so the callback is removed when the view is destroyed and
        // is not added twice when the view is recreated.
        activity.onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressCallback)

        // A screen-view impression is logged each time the view is created, tagged with rsvpUuid.
        EventLogger.log(
            eventTrackerInstance,
            eventLogger.impressionScreenView(CLASS_NAME) { addRsvpToScreenView(this) },
        )

        // Refilled for each new view, so a recreated view's web view gets one set of components.
        webViewComponents.clear()
        webViewComponents.addAll(
            listOf(
                AppErrorComponent { error -> onAppError(error) },
                VipLobbyJsComponent(
                    { url -> onInterviewUrlReceived(url) },
                    { id -> navigateToStagingRoom(id) },
                ),
                AuthTokenComponent { value -> onAuthTokenRequested(value) },
            ),
        )

        // The factory returns a pair: the web view comes first and the chrome client holder
        // second. The post-apply and search-overlay callbacks only log, because this screen does
        // not expect those bridge calls.
        val client = ModalWebviewFactory.create(
            lobbyWebViewUrl,
            webViewComponents,
            intentLauncher,
            { getLaunchActivity() },
            { onPostApplyUnexpected(it) },
            { onUrlChanged(it) },
            { onSearchOverlayUnexpected(it) },
            WebViewType.Vip,
        )
        webView = client.first
        modalWebChromeClient = client.second

        return ComposeView(requireContext()).apply {
            setContent {
                MdcTheme(setDefaultFontFamily = true) {
                    // The exit action logs a tap and then asks for confirmation. The web view is
                    // supplied lazily through a lambda. The flag is true on API levels above R,
                    // meaning Android 12 and later.
                    VipLobbyScreen(
                        {
                            // The exit tap is logged before the dialog appears, so it is recorded
                            // even if the user then cancels.
                            EventLogger.log(
                                eventTrackerInstance,
                                eventLogger.interactionTapButton(CLASS_NAME, "exit") {
                                    addParam("rsvpUuid", rsvpUuid)
                                },
                            )
                            leaveLobby()
                        },
                        { webView },
                        vipViewModelInstance.hasError(),
                        { handleWebViewEvent("webView") { } },
                        { loadLobbyUrl() },
                        webViewModelInstance.isPermissionPromptShown(),
                        { startPermissionFlow() },
                        Build.VERSION.SDK_INT > Build.VERSION_CODES.R,
                        webViewModelInstance.isInterviewed(),
                    )
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Restored first in onCreateView, ahead of the arguments. A fragment restored on the back
        // stack has no view yet, so no URL; onCreateView then reads the arguments again.
        if (::lobbyWebViewUrl.isInitialized) outState.putString(KEY_LOBBY_WEB_VIEW_URL, lobbyWebViewUrl)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Publishes rsvpUuid to the activity-scoped RsvpViewModel so other screens in the same
        // activity can read it.
        interviewViewModel.updateRsvpUuid(rsvpUuid)
    }

    // =========================================================================
    // Navigation
    // =========================================================================

    /** Navigate back through the navigation controller. */
    private fun navigateBack() {
        mainGraphViewModel.navigateBack(findNavController())
    }

    /** Show the leave confirmation dialog. */
    private fun leaveLobby() {
        // Only the confirm button leaves the lobby; cancel just dismisses the dialog.
        MaterialAlertDialogBuilder(requireContext(), StyleResources.alertDialogTheme)
            .setMessage(resources.getString(StringResources.vipLobbyExitDialogMessage))
            .setNegativeButton(resources.getString(StringResources.vipLobbyExitDialogCancel)) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(resources.getString(StringResources.vipLobbyExitDialogConfirm)) { _, _ -> navigateBack() }
            .show()
    }

    // =========================================================================
    // WebView Setup
    // =========================================================================

    /** Load the lobby URL into the WebView. */
    private fun loadLobbyUrl() {
        // Tells the view model a reload is starting before the lobby URL is loaded again; this is
        // the retry action handed to the screen.
        vipViewModelInstance.onReload()
        webView.loadUrl(lobbyWebViewUrl)
    }

    /** Mark the lobby as failed after a web view error. */
    private fun refreshLobbyState() {
        // Invoked through onAppError, so any error reported by the page's AppErrorComponent moves
        // the lobby into its error state.
        vipViewModelInstance.onError()
    }

    // =========================================================================
    // Authentication
    // =========================================================================

    private fun onAuthTokenRequested(value: Boolean) {
        // Proctor decides between silent token retrieval and the interactive sign-in flow.
        if (ProctorGroups.isSilentAuthEnabled()) {
            startAuthFlow()
        } else {
            launchSignIn()
        }
    }

    private fun startAuthFlow() {
        // Silent retrieval posts the token straight back to the page. On failure it falls back to
        // interactive sign-in, whose result reaches postIdTokenToWebView through signInLauncher,
        // so both paths end at the same place.
        authSession.requestIdToken(
            activityProvider = { getActivityForAuth() },
            onIdToken = { idToken -> onIdTokenForWebView(idToken) },
            onFailure = { fallbackToSignIn() },
        )
    }

    private fun getActivityForAuth(): Activity = activity

    private fun onIdTokenForWebView(idToken: String) {
        postIdTokenToWebView(idToken)
    }

    private fun fallbackToSignIn() {
        launchSignIn()
    }

    private fun launchSignIn() {
        authManager.requestSignInIntent(false) { intent -> signInLauncher.launch(intent) }
    }

    // =========================================================================
    // Permissions
    // =========================================================================

    private fun startPermissionFlow() {
        // Rather than showing a runtime prompt, this marks a retry in the view model, records the
        // request and opens the app settings screen, where the user can grant permissions by hand.
        webViewModelInstance.onPermissionRetry()
        permissionsHelper.onPermissionsRequested(CLASS_NAME)
        startActivity(VipPermissions.appSettingsIntent { activity })
    }

    // =========================================================================
    // JS Bridge Callbacks
    // =========================================================================

    private fun onInterviewUrlReceived(interviewUrl: String) {
        // Both fields are stored before the check, because permissionLauncher reads them
        // asynchronously once the user has answered. The room id is the path segment after
        // "/rooms/"; for example, "/rooms/r9/join" gives "r9".
        remoteParticipantId = extractRoomId(interviewUrl)
        interviewRoomUrl = interviewUrl
        VipPermissions.checkPermissions(
            { navigateToInterview(interviewUrl) },
            { perms -> permissionLauncher.launch(perms) },
        )
    }

    /**
     * Used when every permission is already granted, so no prompt is shown.
     */
    private fun navigateToInterview(url: String) {
        InterviewRoomNavigator.navigateToInterviewRoom(
            findNavController(),
            url,
            remoteParticipantId,
            rsvpUuid,
        )
    }

    private fun navigateToStagingRoom(participantId: String) {
        // Any exception thrown by navigation is logged under CLASS_NAME instead of crashing, and
        // the user stays in the lobby.
        try {
            findNavController().navigate(
                VipNavIds.VIP_STAGING_ROOM,
                VipStagingRoomFragmentArgs(participantId, rsvpUuid).toBundle(),
            )
        } catch (e: Exception) {
            Logger.e(CLASS_NAME, "Error in navigating to VipStagingRoomFragment", false, e)
        }
    }

    // =========================================================================
    // Analytics Callbacks
    // =========================================================================

    private fun addRsvpToScreenView(impressionScreenView: InteractionEvent.Builder) {
        impressionScreenView.addParam("rsvpUuid", rsvpUuid)
    }

    /** Tracks whether the current page is the interviewed state. */
    private fun onUrlChanged(newUrl: String) {
        // This is a plain substring test on the whole URL, query included. For example,
        // "…/lobby?state=interviewed" sets true. The view model is written only when the value
        // changes.
        val interviewed = newUrl.contains("interviewed")
        if (webViewModelInstance.isInterviewed() != interviewed) {
            webViewModelInstance.setInterviewed(interviewed)
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private fun getLaunchActivity(): Activity = activity

    private fun onPostApplyUnexpected(postApply: PostApplyRequest) {
        // A new Exception is passed only so that the log carries a stack trace showing where the
        // call came from.
        Logger.e(CLASS_NAME, "onPostApplyRequest called unexpectedly", false, Exception())
    }

    private fun onSearchOverlayUnexpected(overlayData: ShowSearchOverlayData) {
        Logger.e(CLASS_NAME, "onShowSearchOverlay called unexpectedly", false, Exception())
    }

    private fun onAppError(error: AppError) {
        refreshLobbyState()
    }

    /** Path segment following "/rooms/". */
    private fun extractRoomId(url: String): String =
        Uri.parse(url).path.toString().substringAfter("/rooms/").substringBefore("/")

    /** Path segment following "/interviews/". */
    private fun extractInterviewId(url: String): String =
        Uri.parse(url).path.toString().substringAfter("/interviews/").substringBefore("/")

    /** POST the id token and the current page URL to the token endpoint. */
    private fun postIdTokenToWebView(idToken: String) {
        // Both values are percent-encoded so that characters such as '&' or '=' cannot break the
        // form body.
        val encodedToken = Uri.encode(idToken)
        val encodedUrl = Uri.encode(webView.url)
        // Produces a form-encoded body such as "token=<encoded token>&preExtRedirectUrl=<encoded
        // page URL>".
        val postData = String.format("$PARAM_ID_TOKEN=%s&preExtRedirectUrl=%s", encodedToken, encodedUrl)
        // The body is POSTed to the URL held in a string resource, which replaces the current page
        // with the endpoint's response.
        webView.postUrl(getString(StringResources.vipTokenPostUrl), postData.toByteArray())
    }
}
