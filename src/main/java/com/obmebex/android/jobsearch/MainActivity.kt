/*
 * Runs the app's main screen, where a full-screen web view shows the site and native features are
 * wired into it. onCreate builds the views, the web view and chrome clients, two JavaScript
 * interfaces and IndeedWebLogic, which owns page loading; the lifecycle callbacks then pass focus,
 * blur, pause, resume and cookie flushes to the page. Each onResume reads one-shot intent extras
 * from widgets and notifications, may show the registration promo fragment over the web view, and
 * may sync the session token. Page requests such as file picking and geolocation end in
 * onActivityResult or onRequestPermissionsResult, which send the result back to the page.
 */
package com.obmebex.android.jobsearch

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.obmebex.android.jobsearch.analytics.AnalyticsTracker
import com.obmebex.android.jobsearch.auth.AccountManager
import com.obmebex.android.jobsearch.auth.AuthProvider
import com.obmebex.android.jobsearch.auth.PassportLineAuth
import com.obmebex.android.jobsearch.backend.util.TokenUtils
import com.obmebex.android.jobsearch.bridge.BridgeCommandHandler
import com.obmebex.android.jobsearch.config.FeatureFlags
import com.obmebex.android.jobsearch.config.SessionTimer
import com.obmebex.android.jobsearch.databinding.ActivityMainBinding
import com.obmebex.android.jobsearch.notification.NotificationViewModel
import com.obmebex.android.jobsearch.regpromo.RegPromoFragment
import com.obmebex.android.jobsearch.thirdparty.upload.DropboxManager
import com.obmebex.android.jobsearch.thirdparty.upload.GoogleDriveManager
import com.obmebex.android.jobsearch.util.AnalyticsSettings
import com.obmebex.android.jobsearch.util.AppStartupTimes
import com.obmebex.android.jobsearch.util.DownloadListener
import com.obmebex.android.jobsearch.util.IndeedUrlUtil
import com.obmebex.android.jobsearch.util.IndeedUrls
import com.obmebex.android.jobsearch.util.LocationSensor
import com.obmebex.android.jobsearch.util.UrlValidator
import com.obmebex.android.jobsearch.webview.CookieHelper
import com.obmebex.android.jobsearch.webview.CookieNames
import com.obmebex.android.jobsearch.webview.ExternalActivity
import com.obmebex.android.jobsearch.webview.HybridUiController
import com.obmebex.android.jobsearch.webview.IndeedWebChromeClient
import com.obmebex.android.jobsearch.webview.IndeedWebLogic
import com.obmebex.android.jobsearch.webview.IndeedWebView
import com.obmebex.android.jobsearch.webview.IndeedWebViewClient
import com.obmebex.android.jobsearch.webview.JsCallResultHandler
import com.obmebex.android.jobsearch.webview.SwipeRefreshController
import com.obmebex.android.jobsearch.webview.javascript.JavaScriptInterface
import com.obmebex.android.jsmappservices.bridge.BridgeCommand
import com.obmebex.android.jsmappservices.bridge.BridgeCommandListener
import com.obmebex.android.jsmappservices.bridge.BridgeContinuation
import com.obmebex.android.jsmappservices.bridge.BridgeDispatcher
import com.misanor.swiperefreshlayoutpatched.SwipeRefreshLayoutPatched
import com.wlappdebug.config.RemoteConfig
import common.framework.base.analytics.AnalyticsImpression
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import kotlin.concurrent.thread
import org.koin.android.ext.android.get
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import org.koin.android.ext.android.inject
import kotlinx.coroutines.launch

/**
 * The web view screen. It also listens to its custom action bar, and the listener methods it
 * overrides are share, progress and share-details updates.
 */
class MainActivity : BaseActivity(),
                     IndeedActionBar.IndeedActionBarListener {

    // <editor-fold desc="Properties">

    override lateinit var indeedWebView: IndeedWebView
    /**
     * Set in initViews and released in onDestroy; it also receives file chooser results in
     * onActivityResult.
     */
    override lateinit var indeedWebChromeClient: IndeedWebChromeClient
    override lateinit var indeedActionBar: IndeedActionBar
    /**
     * Built in initViews over the swipe layout; the refresh listener calls onRefreshStarted on it
     * after each reload.
     */
    override lateinit var swipeRefreshController: SwipeRefreshController
        private set
    /**
     * Links the action bar and IndeedWebLogic; share and new-search visibility go through it.
     */
    override lateinit var hybridUiController: HybridUiController
        private set
    /**
     * Lazy: built on first access, not in onCreate.
     */
    override val authProvider by lazy { AuthProvider.create(this) }
    /**
     * Built on first access with the endpoint read from string resources.
     */
    override val passportLineAuth by lazy {
        PassportLineAuth(this, getString(
                R.string.indeed_passport_line_auth_endpoint
        ))
    }
    override val accountManager by lazy { AccountManager(this) }

    private val remoteConfig: RemoteConfig by inject()

    /**
     * Assigned in initViews; every view reference below goes through it, so nothing may read it
     * before initViews runs.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Created in initViews with the "Android" JavaScript interface; the lifecycle methods, back
     * navigation and refreshWebLogic use it.
     */
    private lateinit var indeedWebLogic: IndeedWebLogic
    /**
     * Created on the first showProgress call and reused after that.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Replaced by a new fragment each time showRegPromo runs; hideRegPromo removes whichever one
     * is current.
     */
    private var regPromoFragment: RegPromoFragment? = null
    /**
     * Registered in onCreate and unregistered in onDestroy. An intent that arrives with its intent
     * null is ignored.
     */
    private val hideRegPromoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) hideRegPromo()
        }
    }
    private val analyticsTracker: AnalyticsTracker by inject()

    // </editor-fold>

    // <editor-fold desc="Lifecycle">

    override fun onCreate(savedInstanceState: Bundle?) {
        // This mark and the one at the end of onCreate bracket the activity's creation time.
        AppStartupTimes.mark("main_act_create_start")
        super.onCreate(savedInstanceState)
        if (!JobSearchApplication.isRunningTests()) {
            DevelopmentSettings.check(this)
        }
        // Background initialization runs on a new thread alongside the view setup below, so this
        // method does not wait for it.
        thread { JobSearchApplication.backgroundInitializer().initialize(this) }
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        if (JobSearchApplication.isDebuggable()) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // Must come before refreshWebLogic and the user agent read below, because both need the
        // web view and binding set up here.
        initViews()
        CookieManager.getInstance().flush()
        // Hide the reg promo when a non-homepage page loads
        LocalBroadcastManager.getInstance(this).registerReceiver(hideRegPromoReceiver,
                IntentFilter("hide-reg-promo-when-non-homepage-load"))
        // Conditionally show reg promo
        if (FeatureFlags.isRegPromoEnabled()) showRegPromo()
        // Starts the web logic's first load once the views and clients exist.
        refreshWebLogic()
        val userAgentStore: UserAgentStore = get()
        // Stores the web view's default user agent string so other code can read it later.
        userAgentStore.storeUserAgent(binding.webview.settings.userAgentString)
        AppStartupTimes.mark("main_act_create_end")
    }

    override fun onStart() {
        super.onStart()
        // The web view is resumed in onStart and paused in onStop, so it runs while the screen is
        // visible, not only while it has focus.
        indeedWebView.onResume()
        // Each lifecycle step flushes cookies so that cookies set by the page reach persistent
        // storage before the app may be stopped or killed.
        CookieManager.getInstance().flush()
    }

    override fun onResume() {
        super.onResume()
        analyticsTracker.eventLogger().logEvent("app_open", null)
        // The page gets a synthetic focus event only after the web logic reports ready. The
        // try/catch inside the script keeps a page without simulateEvent from raising a script
        // error.
        if (indeedWebLogic.isReady()) {
            indeedWebView.loadUrl("javascript:try{simulateEvent(window, 'focus');}catch(e){}")
        }
        indeedWebLogic.onResume(indeedWebView)
        CookieManager.getInstance().flush()
        // Pending intent, notification URL and widget extras are handled on every resume. Each
        // handler removes or consumes its input, so the next resume does nothing with it.
        consumePendingIntent()?.let { handlePendingIntent(it) }
        handleNotificationUrl()
        handleWidgetClick()
        // A missing URL is passed as an empty string. The second argument tells the flag check
        // whether a promo fragment is already attached.
        if (FeatureFlags.shouldShowRegPromo(indeedWebView.url ?: "", regPromoFragment?.isAdded == true)) {
            showRegPromo()
        }
        // The session token is synced only once the current time has passed the timer's next sync
        // time.
        if (System.currentTimeMillis() > SessionTimer.nextSyncTime()) sendSessionToken()
    }

    override fun onPause() {
        // This mirrors the focus event in onResume: the page gets a synthetic blur before the
        // activity pauses.
        if (indeedWebLogic.isReady()) {
            indeedWebView.loadUrl("javascript:try{simulateEvent(window, 'blur');}catch(e){}")
        }
        CookieManager.getInstance().flush()
        super.onPause()
        // Records when the app went to the background, in epoch milliseconds.
        AnalyticsSettings.recordLastPausedAt(System.currentTimeMillis())
    }

    override fun onStop() {
        CookieManager.getInstance().flush()
        super.onStop()
        // Pauses the web view, then tells the web logic the screen has stopped.
        indeedWebView.onPause()
        indeedWebLogic.onStop(indeedWebView)
    }

    override fun onDestroy() {
        CookieManager.getInstance().flush()
        super.onDestroy()
        // Child views are removed before destroy, and the chrome client is released afterwards.
        indeedWebView.apply {
            removeAllViews()
            destroy()
        }
        indeedWebChromeClient.release()
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hideRegPromoReceiver)
    }

    override fun onBackPressed() {
        // While the web view has history, back walks it and tells the web logic before goBack;
        // only an empty history closes the activity.
        if (indeedWebView.canGoBack()) {
            indeedWebLogic.onGoBack(indeedWebView)
            indeedWebView.goBack()
        } else super.onBackPressed()
    }

    // </editor-fold>

    // <editor-fold desc="Initialization">

    @SuppressLint("ClickableViewAccessibility")
    private fun initViews() {
        // Inflates the layout and makes it the content view; indeedWebView points at the binding's
        // web view from here on.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        indeedWebView = binding.webview
        indeedWebView.setDownloadListener(DownloadListener(this))
        // A pull to refresh reloads the current page and starts the controller, which gets its
        // maximum duration from remote config.
        binding.swipeRefresher.setOnRefreshListener(object : SwipeRefreshLayoutPatched.OnRefreshListener {
            override fun onRefresh() {
                indeedWebView.reload()
                swipeRefreshController.onRefreshStarted()
            }
        })
        // Returning true means the child can still scroll up, so the pull does not start a
        // refresh. For example, scrollY 120 gives true and the pull just scrolls, while scrollY 0
        // or a null child gives false and the pull can refresh.
        binding.swipeRefresher.setOnChildScrollUpCallback { _, child -> (child?.scrollY ?: 0) > 0 }
        // The pull distance comes from remote config under SWIPE_REFRESH_TRIGGER_DP_KEY, with 600
        // passed along.
        binding.swipeRefresher.setDistanceToTriggerSync(remoteConfig.intValue(
                600,
                SWIPE_REFRESH_TRIGGER_DP_KEY
        ))
        // The duration lambda is passed, not its value, so the remote config value is read each
        // time the controller calls it.
        swipeRefreshController = SwipeRefreshController(
                lifecycleScope,
                binding.swipeRefresher,
                { remoteConfig.longValue(5000L, SWIPE_REFRESH_MAX_DURATION_MS) })
        // The layout is only ever enabled here, never disabled: the remote config key, with the
        // redesign flag passed along, decides it.
        if (remoteConfig.booleanValue(FeatureFlags.isRedesignEnabled(), SWIPE_REFRESH_KEY)) {
            binding.swipeRefresher.isEnabled = true
        }

        // A long press on the toolbar shows a notice only in debuggable or beta builds.
        if (JobSearchApplication.isDebuggable() || JobSearchApplication.isBetaBuild()) {
            binding.toolbar.setOnLongClickListener {
                Toast.makeText(this, "The old debug screen has been moved to the new one", Toast.LENGTH_SHORT).show()
                true
            }
        }

        // Must run before supportActionBar is read just below; otherwise that read is null and the
        // next line throws.
        setSupportActionBar(binding.toolbar)

        // Create custom modified action bar using bindings in the layout
        val actionBar = supportActionBar
                ?: throw IllegalStateException("supportActionBar must not be null")
        // The custom action bar view is built with the action bar's themed context so it picks up
        // the toolbar theme.
        val themedContext = actionBar.themedContext
        indeedActionBar = IndeedActionBar(themedContext, this, this)
        val params = ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.END
        )
        actionBar.setCustomView(indeedActionBar.customView(), params)
        // Flat at the top and raised once scrolled. For example, scrollY 0 sets elevation 0, and
        // scrollY 1 sets the actionbar_elevation dimension in pixels.
        indeedWebView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY == 0) actionBar.elevation = 0f else {
                actionBar.elevation = resources
                        .getDimensionPixelOffset(R.dimen.actionbar_elevation).toFloat()
            }
        }
        // Shows the custom view, home and logo together.
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM or
                        ActionBar.DISPLAY_SHOW_HOME or
                        ActionBar.DISPLAY_USE_LOGO
        )
        actionBar.elevation = 0f
        // Returns false so the web view still handles the touch itself after taking focus.
        indeedWebView.setOnTouchListener { view, _ ->
            // make sure focus is on the web view when user touches it
            view.requestFocus()
            false
        }
        // bridge interface
        val jsInterface = JavaScriptInterface(this)
        // The page reaches this object as window.Android.
        indeedWebView.addJavascriptInterface(jsInterface, "Android")

        // Bridge commands from the page arrive here and are handed to BridgeCommandHandler with
        // this activity and the continuation that carries the reply.
        val bridgeDispatcher = BridgeDispatcher(
                this,
                indeedWebView,
                { },
                object : BridgeCommandListener {
                    override fun onCommand(command: BridgeCommand, continuation: BridgeContinuation) {
                        BridgeCommandHandler.handle(
                                this@MainActivity,
                                command,
                                continuation
                        )
                    }
                })
        // A second interface, separate from "Android", that the page reaches as
        // window.jsmNativeInterfaceV2.
        indeedWebView.addJavascriptInterface(bridgeDispatcher, "jsmNativeInterfaceV2")

        // Order matters here: the web logic needs jsInterface, the controller needs the action bar
        // and the web logic, and the controller is then attached back so the two can call each
        // other.
        indeedWebLogic = IndeedWebLogic(this, jsInterface)
        hybridUiController = HybridUiController(indeedActionBar, indeedWebLogic)
        indeedWebLogic.attachHybridUiController(hybridUiController)
        // The client is built only after the web logic and controller are linked, and receives
        // both.
        val indeedWebViewClient = IndeedWebViewClient(
                this, indeedWebLogic,
                hybridUiController
        )
        indeedWebChromeClient = IndeedWebChromeClient(this, indeedWebView)
        indeedWebView.webViewClient = indeedWebViewClient
        indeedWebView.webChromeClient = indeedWebChromeClient

        // With the redesign flag on, the status bar and action bar share one color, and the
        // subtitle is cleared.
        if (FeatureFlags.isRedesignEnabled()) {
            val statusBarColor = getStatusBarColor()
            window.statusBarColor = statusBarColor
            actionBar.setBackgroundDrawable(ColorDrawable(statusBarColor))
            actionBar.subtitle = ""
        }

        // Debug-only observers
        if (BuildConfig.BUILD_TYPE != "release") {
            // Only a value returned by consume() is acted on, so an event delivered again to a new
            // observer does not load twice.
            NotificationViewModel.urlToLoad().observe(this, Observer { event ->
                event.consume()?.let { indeedWebView.loadUrl(it) }
            })
        }
        if (BuildConfig.BUILD_TYPE != "release") {
            // Same consume pattern as above: the stored web view action runs against this activity
            // and its web view.
            NotificationViewModel.webViewAction().observe(this, Observer { event ->
                event.consume()?.apply {
                    NotificationViewModel.runWebViewAction(this@MainActivity, indeedWebView)
                }
            })
        }

        // FORGOT REFRESH TOKEN
        if (BuildConfig.BUILD_TYPE != "release") {
            NotificationViewModel.forgotRefreshEvent().observe(this, Observer {
            })
            NotificationViewModel.refreshNotFoundEvent().observe(this, Observer {
            })
            NotificationViewModel.signOutEvent().observe(this, Observer {
            })
        }
    }

    // </editor-fold>

    // <editor-fold desc="Reg Promo">

    /**
     * Called when receiving the hide broadcast from a non-homepage load.
     */
    fun hideRegPromo() {
        // Copied to a local so the null check and isAdded check apply to a stable value.
        val r: Fragment? = regPromoFragment
        if (r != null && r.isAdded) { // Possible there is no regPromoFragment attached
            supportFragmentManager.apply {
                // commitAllowingStateLoss lets removal go through even if the broadcast arrives
                // after the state is saved. executePendingTransactions applies it at once, so
                // isAdded is false before containers swap.
                beginTransaction().remove(r).commitAllowingStateLoss()
                executePendingTransactions()
            }
            binding.regPromoContainer.visibility = View.GONE
            binding.webviewContainer.visibility = View.VISIBLE
        }
    }

    private fun showRegPromo() {
        // Flag app sign-in in the cookie
        val cookieManager = CookieManager.getInstance()
        // Before the promo appears, appSignIn=1 is set on the base URL's cookies.
        cookieManager.setCookie(IndeedUrls.baseUrl(), "appSignIn=1")
        // Shows fragment
        if (binding.regPromoContainer != null) {
            binding.regPromoContainer.visibility = View.VISIBLE
            binding.webviewContainer.visibility = View.GONE
            // Each call builds a new fragment; its request key ties the result listener below to
            // this instance.
            regPromoFragment = RegPromoFragment()
            val requestKey = regPromoFragment?.requestKey
                    ?: throw Exception("RegPromo created but cannot retrieve request key")
            // The listener is bound to this activity's lifecycle and runs when the fragment posts
            // a result under its key.
            supportFragmentManager.setFragmentResultListener(requestKey, this) { _, b ->
                val result = RegPromoFragment.RegPromoResult(b)
                val action = result.action()
                val url = result.url()
                when (action) {
                    // Sign-in, create-account and footer-link results close the promo and load the
                    // URL from the result in the web view.
                    RegPromoFragment.RegPromoAction.SIGN_IN,
                    RegPromoFragment.RegPromoAction.CREATE_ACCOUNT,
                    RegPromoFragment.RegPromoAction.FOOTER_LINK_CLICK -> {
                        binding.regPromoContainer.visibility = View.GONE
                        indeedWebView.loadUrl(url)
                        binding.webviewContainer.visibility = View.VISIBLE
                    }
                    // A dismiss closes the promo and reloads through the web logic instead of
                    // loading a URL.
                    RegPromoFragment.RegPromoAction.DISMISS -> {
                        binding.regPromoContainer.visibility = View.GONE
                        binding.webviewContainer.visibility = View.VISIBLE
                        refreshWebLogic()
                    }
                    else -> {
                        // Do nothing
                    }
                }
                // Runs for every result, including actions that fall to the else branch, so any
                // outcome counts the promo as shown.
                AnalyticsSettings.updateRegPromoShown(true)
            }
            // The fragment is added to regPromoContainer, which showRegPromo made visible above.
            supportFragmentManager.commit {
                add(
                        R.id.regPromoContainer,
                        regPromoFragment ?: throw Exception(
                                "RegPromo created but cannot find it when commit the fragment transaction"
                        )
                )
            }
        }
    }

    // </editor-fold>

    // <editor-fold desc="Utils">

    private fun refreshWebLogic() {
        // Every refresh path goes through here: onCreate, a promo dismiss and retryWebLoad.
        indeedWebLogic.refresh(indeedWebView)
    }

    /**
     * Refreshes the web logic for the current page.
     */
    override fun retryWebLoad() {
        refreshWebLogic()
    }

    private fun sendSessionToken() {
        // The token, its account id and expiry go to the token sync; the true flag and empty
        // callback are passed as they are.
        val sessionToken = TokenUtils.sessionToken(false)
        JobSearchApplication.tokenSync().sync(
                true,
                sessionToken.accountId(),
                sessionToken.token(),
                sessionToken.expiry(),
                { }
        )
    }

    /**
     * Builds the color from the flag's hex text with "#" in front, so "1A2B3C" becomes "#1A2B3C".
     */
    private fun getStatusBarColor(): Int {
        return try {
            Color.parseColor("#" + FeatureFlags.statusBarColorHex())
        } catch (ignore: IllegalArgumentException) {
            // Text that Color.parseColor rejects falls back to one fixed color in release builds
            // and another in all other builds.
            if (BuildConfig.BUILD_TYPE == "release") 0xFF1495FF.toInt() else 0xFFFF00FF.toInt()
        }
    }

    /**
     * The widget extra is read from the activity's current intent on each resume.
     */
    private fun handleWidgetClick() {
        intent?.let {
            // The widget extra is removed once handled, so a later resume does not reload and
            // track again.
            if (it.getBooleanExtra(RECENT_SEARCH_APP_WIDGET_CLICKED, false)) {
                it.removeExtra(RECENT_SEARCH_APP_WIDGET_CLICKED)
                // Add query parameter
                val url = indeedWebView.url ?: ""
                // The page is reloaded with from=Android-Widget added, so the page load carries
                // the widget as its source.
                val updatedUrl = IndeedUrlUtil.addQueryParameter(
                        url,
                        "from",
                        "Android-Widget"
                )
                // Reload the current page with the widget source
                indeedWebView.loadUrl(updatedUrl)
                trackWidgetOpened()
            }
        }
    }

    private fun handleNotificationUrl() {
        // Handles a search results URL put into the intent by a recent-search notification or
        // widget.
        val url = intent?.getStringExtra(RECENT_SEARCH_APP_WIDGET_SERP_URL)
        url?.let {
            // The extra is removed before validation, so a URL that fails the check is logged once
            // and not retried on the next resume.
            intent.removeExtra(RECENT_SEARCH_APP_WIDGET_SERP_URL)
            // Only URLs that UrlValidator accepts are loaded; the keyword and location default to
            // empty strings for tracking.
            if (UrlValidator.isIndeedUrl(it)) {
                val keyword = intent.getStringExtra(
                        RECENT_SEARCH_APP_WIDGET_SERP_KEYWORD
                ) ?: ""
                val location = intent.getStringExtra(
                        RECENT_SEARCH_APP_WIDGET_SERP_LOCATION
                ) ?: ""
                indeedWebView.loadUrl(it)
                trackWidgetSerpOpened(keyword, location)
            } else {
                Logger.e(TAG, "Trying to load non-Indeed URL from notification: $it", false)
            }
        }
    }

    private fun trackWidgetOpened() {
        // The ctk cookie for the base URL is attached to the event, or an empty string if there is
        // none.
        get<AnalyticsImpression>().track(
                EVENT_RECENT_SEARCH_WIDGET_OPENED,
                CookieHelper.readCookie(
                        CookieManager.getInstance(),
                        IndeedUrls.baseUrl(),
                        CookieNames.Ctk
                ) ?: ""
        )
    }

    /**
     * Private shorthand: tracks an event whose only payload field is ctk.
     */
    private fun AnalyticsImpression.track(event: String, ctk: String) {
        track(event) { it.put("ctk", ctk) }
    }

    /**
     * Unlike trackWidgetOpened, the payload also carries the search query and location read from
     * the extras.
     */
    private fun trackWidgetSerpOpened(query: String, location: String) {
        val ctk = CookieHelper.readCookie(
                CookieManager.getInstance(),
                IndeedUrls.baseUrl(),
                CookieNames.Ctk
        ) ?: ""
        get<AnalyticsImpression>().track(EVENT_RECENT_SEARCH_WIDGET_SERP_OPENED) {
            it.put("ctk", ctk)
            it.put("query", query)
            it.put("location", location)
        }
    }

    // </editor-fold>

    // <editor-fold desc="Overrides">

    /**
     * @see IndeedActionBar.IndeedActionBarListener.shareContent
     */
    override fun shareContent() {
        // The share URL, title and text come from the share details stored through
        // setShareDetails.
        IndeedUrlUtil.share(
                this,
                getShareUrl(),
                getShareTitle(),
                getShareText()
        )
    }

    override fun showProgress() {
        // One dialog per activity: it is created on first use with an indeterminate spinner and
        // the loading message, then shown again on later calls.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
                    .apply {
                        isIndeterminate = true
                        setMessage(getString(R.string.loading_title))
                    }
        }
        progressDialog?.show()
    }

    override fun hideProgress() {
        // Copies the mutable property to a local so the null check smart-casts.
        val progressDialog = progressDialog
        if (progressDialog != null && progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    override fun setShareDetails(url: String?, message: String?, tk: String?, fancyShare: Boolean) {
        super.setShareDetails(url, message, tk, fancyShare)
        // The share action is shown only when a share URL was given.
        hybridUiController.setShareVisible(url != null)
    }

    /** The action bar's up button walks the web history up (see [IndeedWebViewClient.navigateUp]). */
    override fun onSupportNavigateUp(): Boolean {
        (indeedWebView.webViewClient as IndeedWebViewClient).navigateUp(indeedWebView)
        // Always reports the up event as handled. The cast expects the client set in initViews.
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Routes results by the request codes at the end of this file; unknown codes are ignored.
        when (requestCode) {
            // The chooser result is passed on whatever the result code, so a cancel reaches the
            // chrome client too.
            REQUEST_FILE_CHOOSER -> indeedWebChromeClient.uploadMessageReceive(resultCode, data)
            // Dropbox and Drive picker data is sent to the page only on RESULT_OK with data
            // present.
            REQUEST_DROPBOX -> if (resultCode == RESULT_OK && data != null) dropboxManager.sendDataToWebapp(data)
            REQUEST_DRIVE_RESOLUTION -> if (resultCode == RESULT_OK) googleDriveManager.connect()
            REQUEST_DRIVE_PICKER -> if (resultCode == RESULT_OK && data != null) googleDriveManager.sendDataToWebapp(data)
            // The chosen account name is read from the result data whatever the result code; with
            // no data or no name nothing happens.
            REQUEST_DRIVE_ACCOUNT -> data?.getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME)
                ?.let { googleDriveManager.processAccountSelected(it) }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Pairs with the request in doGeoLocate. Granting either the coarse or the fine permission
        // is enough to retry the lookup; denying both sends nulls to the page.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) doGeoLocate() else sendGeoLocation(null, null)
        }
    }

    // </editor-fold>

    // <editor-fold desc="Page requests (IndeedWebViewClient, bridge)">

    /** Loads the site's mobile home page with [queryParams] and the app marker. */
    fun loadHomepage(queryParams: Map<String, String>?) {
        // Each query parameter is added in map order. If appendAppMarker returns null, the URL is
        // loaded without the marker.
        var url = IndeedUrls.homepageUrl()
        queryParams?.forEach { (name, value) -> url = IndeedUrlUtil.addQueryParameter(url, name, value) }
        indeedWebView.loadUrl(AppUtils.appendAppMarker(StringBuilder(url), AppUtils.getVersion(this)) ?: url)
    }

    /**
     * Runs [js], a function body that may `return` a value, in the page; the value (as JSON text for
     * objects, plain text otherwise, null for none) or the script's error goes to [handler].
     */
    fun webViewJsCall(js: String, handler: JsCallResultHandler) {
        // Wraps the body so the page always returns a JSON string. For example, with js "return 5"
        // the script gives {"r":5}, a throw gives {"e":"..."}, and no return gives {} because
        // JSON.stringify drops undefined.
        val script = "(function(){try{return JSON.stringify({r:(function(){$js})()});}" +
                "catch(e){return JSON.stringify({e:String(e)});}})()"
        indeedWebView.evaluateJavascript(script) { value ->
            val text = try {
                // evaluateJavascript hands back the returned string as a JSON string literal,
                // which the tokener unwraps. A "null" result, such as a page with no script run,
                // does not unwrap to a String, so the error branch runs.
                JSONTokener(value ?: "null").nextValue() as? String
            } catch (e: JSONException) {
                null
            }
            if (text == null) {
                handler.sendErrorMessage("No result from JS call")
            } else {
                val answer = JSONObject(text)
                // An "e" key means the script threw. A missing or null "r" gives a null result.
                // Otherwise the value is sent as text: 5 becomes "5", and an object such as {a:1}
                // becomes its JSON text.
                when {
                    answer.has("e") -> handler.sendErrorMessage(answer.getString("e"))
                    answer.isNull("r") -> handler.sendResultMessage(null)
                    else -> handler.sendResultMessage(answer.get("r").toString())
                }
            }
        }
    }

    fun setShowNewSearchMenuItem(show: Boolean) {
        // Shows or hides the new search menu item through the hybrid UI controller.
        hybridUiController.setNewSearchVisible(show)
    }

    /** Opens another site in [ExternalActivity], under user agent [ua], with the external script's [params]. */
    fun switchToExternal(url: String, ua: String?, params: String?) {
        startActivity(ExternalActivity.createIntent(this, url, ua, params))
    }

    /** Facebook sign-in without the native SDK: the site's own web flow (its fbmobredirect page) in the web view. */
    fun doFacebookLogin(params: HashMap<String, String>) {
        // Each param is added in turn as a query parameter to the base URL's /fbmobredirect path.
        var url = IndeedUrls.baseUrl() + "/fbmobredirect"
        params.forEach { (name, value) -> url = IndeedUrlUtil.addQueryParameter(url, name, value) }
        indeedWebView.loadUrl(url)
    }

    /** Hands the device's location ([LocationSensor]) to the page's `geoLookupResult(lat, lng)` (nulls if none). */
    fun doGeoLocate() {
        val locationSensor = LocationSensor()
        // Without location permission this asks for both permissions and returns.
        // onRequestPermissionsResult then calls this again or sends nulls.
        if (!locationSensor.hasLocationPermission()) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION_PERMISSION)
            return
        }
        // Detection runs in a coroutine tied to this activity, so it stops with the activity. An
        // unavailable location is sent as two nulls.
        lifecycleScope.launch {
            val location = try {
                locationSensor.detectLocation()
            } catch (e: LocationSensor.LocationUnavailableException) {
                null
            }
            sendGeoLocation(location?.latitude, location?.longitude)
        }
    }

    private fun sendGeoLocation(latitude: Double?, longitude: Double?) {
        // Kotlin writes null as "null" and Doubles as decimals, so the page gets for example
        // geoLookupResult(51.5, -0.12) or geoLookupResult(null, null).
        indeedWebView.loadUrl("javascript:try{geoLookupResult($latitude, $longitude);}catch(e){}")
    }

    /**
     * Both managers are built on first use and capture the web view, so they must not be touched
     * before initViews.
     */
    private val dropboxManager by lazy { DropboxManager(this, indeedWebView) }
    private val googleDriveManager by lazy { GoogleDriveManager(this, indeedWebView, HomepagePrefs(this)) }

    /** Picks a file with the Dropbox Chooser; its link goes to the page's [callbackFunction]. */
    fun doDropboxChoose(callbackFunction: String) {
        // The callback name is set before the picker opens, so the result from onActivityResult
        // reaches the right page function.
        dropboxManager.setCallbackFunction(callbackFunction)
        dropboxManager.openFilePicker()
    }

    /** Picks a file from Google Drive (account, then the Drive picker); its data goes to the page's [callbackFunction]. */
    fun doGoogleDriveChoose(callbackFunction: String) {
        googleDriveManager.setCallbackFunction(callbackFunction)
        // Play services detection runs before the availability flag is read on the next line.
        // Without it, the user is asked to get Play services instead of picking an account.
        googleDriveManager.detectGooglePlayServices(this)
        if (googleDriveManager.isGooglePlayServicesAvailable) googleDriveManager.promptAccount()
        else googleDriveManager.promptUserForGooglePlayServices(this)
    }

    /** The bridge's OpenEducationPageCommand: the education page in its modal web view. */
    fun openEducationPage(source: String, url: String) {
        // The education fragment gets the source and URL as navigation arguments and is shown as a
        // dialog under a fixed tag.
        com.obmebex.android.jobsearch.webview.education.EducationWebviewFragment().apply {
            arguments = com.obmebex.android.jobsearch.webview.education.EducationWebviewFragmentArgs(source, url).toBundle()
        }.show(supportFragmentManager, "EducationWebviewFragment")
    }

    // </editor-fold>
}

/**
 * Remote config keys for the swipe-to-refresh switch, pull distance and maximum refresh duration
 * used in initViews.
 */
private const val SWIPE_REFRESH_KEY = "cmi.jp.jpua.swipeRefresh"
private const val SWIPE_REFRESH_TRIGGER_DP_KEY = "cmi.jp.jpua.swipeRefreshTriggerDp"
private const val SWIPE_REFRESH_MAX_DURATION_MS = "cmi.jp.jpua.swipeRefreshMaxDurationMs"

/**
 * The widget-click flag is private to this file. The three SERP extras are internal so other code
 * in the module can put them into the intent.
 */
private const val RECENT_SEARCH_APP_WIDGET_CLICKED = "recent_search_app_widget_clicked"
internal const val RECENT_SEARCH_APP_WIDGET_SERP_URL = "RECENT_SEARCH_APP_WIDGET_SERP_URL"
internal const val RECENT_SEARCH_APP_WIDGET_SERP_KEYWORD = "RECENT_SEARCH_APP_WIDGET_SERP_KEYWORD"
internal const val RECENT_SEARCH_APP_WIDGET_SERP_LOCATION = "RECENT_SEARCH_APP_WIDGET_SERP_LOCATION"
private const val EVENT_RECENT_SEARCH_WIDGET_OPENED = "recent_search_app_widget_app_opened"
private const val EVENT_RECENT_SEARCH_WIDGET_SERP_OPENED = "recent_search_app_widget_serp_opened"

private const val TAG = "MainActivity"

/**
 * Request codes for activity results and the location permission; each must stay distinct because
 * onActivityResult and onRequestPermissionsResult route on them.
 */
private const val REQUEST_FILE_CHOOSER = 1
private const val REQUEST_DROPBOX = 3
private const val REQUEST_DRIVE_RESOLUTION = 4
private const val REQUEST_DRIVE_PICKER = 5
private const val REQUEST_DRIVE_ACCOUNT = 6
private const val REQUEST_LOCATION_PERMISSION = 10
