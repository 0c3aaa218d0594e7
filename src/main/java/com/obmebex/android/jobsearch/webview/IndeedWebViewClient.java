/*
 * Intercepts navigation in the app's main web view: marker paths in a URL trigger activity actions
 * (location lookup, external handoff, cloud file pickers, Facebook login, country switch, group
 * forcing), other http/https URLs are reloaded with network info appended, and any other scheme is
 * sent to other apps through an ACTION_VIEW intent. onPageStarted resets per-page state and
 * updates the action bar. onPageFinished asks the page, through a JavaScript call, for its
 * metadata, which sets share details and records per-host "up" stop paths in upNavStopPaths.
 * navigateUp first offers the request to a JS handler the page registered, then walks back through
 * the web view history to the nearest stop path, and otherwise loads the homepage.
 */
package com.obmebex.android.jobsearch.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.common.base.Strings;
import com.obmebex.android.jobsearch.HomepagePrefs;
import com.obmebex.android.jobsearch.IndeedLogger;
import com.obmebex.android.jobsearch.JobSearchApplication;
import com.obmebex.android.jobsearch.MainActivity;
import com.obmebex.android.jobsearch.R;
import com.obmebex.android.jobsearch.log.RpcLogMessage;
import com.obmebex.android.jobsearch.AppUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * WebViewClient that adds some Indeed-specific URL handling behavior.
 */
public class IndeedWebViewClient extends WebViewClientBase {

    /**
     * Navigate up stop paths for different hosts (domains).
     */
    private final Map<String, Set<String>> upNavStopPaths = Collections.synchronizedMap(new HashMap<String, Set<String>>());

    /**
     * Whether the page has finished loading.
     */
    private boolean pageReady = false;

    /**
     * Meta data from the currently-loaded page (null if there is no such metadata,
     * e.g. regular web pages, or if this is not the currently-loaded page).
     */
    private PageMetadata pageMetadata = null;

    /**
     * Shown when a page starts and hidden when it finishes; it may be null, and both uses check
     * for that.
     */
    private ProgressBar progressBar;

    // Present if "up" navigation should be overridden using interception by JS code.
    private String navigateUpJsHandler;

    private final IndeedWebLogic webLogic;
    private final HybridUiController hybridUiController;

    public IndeedWebViewClient(MainActivity activity, IndeedWebLogic webLogic, HybridUiController hybridUiController) {
        super(activity);
        this.webLogic = webLogic;
        this.hybridUiController = hybridUiController;
    }

    /**
     * The constructor only accepts a MainActivity and passes it to the base class, which is why
     * this cast is expected to hold.
     */
    @Override
    MainActivity getActivity() {
        return (MainActivity) super.getActivity();
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Kick off the facebook login flow.
     *
     * @param paramMap configuration from page JS.
     */
    private void doFacebookLogin(HashMap<String, String> paramMap) {
        // Like the other forwarding helpers below, this does nothing when getActivity() returns
        // null.
        MainActivity activity = getActivity();
        if (activity != null) {
            activity.doFacebookLogin(paramMap);
        }
    }

    private void doDropboxChoose(String callbackFunction) {
        MainActivity activity = getActivity();
        if (activity != null) {
            activity.doDropboxChoose(callbackFunction);
        }
    }

    private void doGoogleDriveChoose(String callbackFunction) {
        MainActivity activity = getActivity();
        if (activity != null) {
            activity.doGoogleDriveChoose(callbackFunction);
        }
    }

    /**
     * Determine the user's location.
     */
    private void doGeoLocate() {
        MainActivity activity = getActivity();
        if (activity != null) {
            activity.doGeoLocate();
        }
    }

    /**
     * Set or reset proctor groups based on the provided url's query parameters.
     */
    private void forceProctorGroups(String url) {
        // Reset wins over forcing: a URL with resetGroups=1 and prforceAndroidGroups=x forces the
        // empty group string. A URL with neither parameter, or with an empty prforceAndroidGroups,
        // changes nothing.
        if (getActivity() == null) {
            return;
        }
        JobSearchApplication app = (JobSearchApplication) getActivity().getApplication();
        Uri localForceGroupUri = Uri.parse(url);
        String prforceGroups = localForceGroupUri.getQueryParameter("prforceAndroidGroups");
        String clearForceGroups = localForceGroupUri.getQueryParameter("resetGroups");
        if ("1".equals(clearForceGroups)) {
            app.forceProctorGroups("");
        } else if (!Strings.isNullOrEmpty(prforceGroups)) {
            app.forceProctorGroups(prforceGroups);
        }
    }

    /**
     * Hand the given URL off to the activity's external handling.
     */
    private void switchToExternal(String url, String ua, String jsonResourceInfo) {
        IndeedLogger.debug("Indeed/WebViewClient", "Calling switchToExternal...");
        MainActivity activity = getActivity();
        if (activity != null) {
            activity.switchToExternal(url, ua, jsonResourceInfo);
        }
    }

    private void loadHomepage(Map<String, String> queryParams) {
        MainActivity activity = getActivity();
        if (activity != null) {
            activity.loadHomepage(queryParams);
        }
    }

    /**
     * Override URL loading behavior to implement the various special URLs in use
     * by the Android app.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Log url for debugging
        IndeedLogger.debug("Indeed/WebViewClient", "shouldOverrideUrlLoading(" + url + ")");

        // The base class gets the first chance to claim the URL; only URLs it leaves unclaimed
        // reach the marker checks below.
        if (super.shouldOverrideUrlLoading(view, url)) {
            return true;
        }

        // Set by every branch of the chain below. True tells the WebView not to load the URL
        // itself; false lets it load the URL normally.
        boolean urlHandled;

        // Log URLs with unrecognized hosts (domains); the configured site's host is the app's own
        String host = Uri.parse(url).getHost();
        // Only logs a host that matches none of the listed host fragments and whose authority is
        // not the homepage domain; the URL still goes through the branches below.
        if (host != null && !host.contains(".indeed.") && !isHomePageDomain(Uri.parse(url).getAuthority()) && !host.contains(".facebook.") && !host.contains(".google.")) {
            new RpcLogMessage.Builder(getActivity().getApplicationContext(), RpcLogMessage.Type.BLOCKED_URL)
                    .parameter("url", host)
                    .bestEffortSend();
        }

        // This branch matches by suffix and the later ones by substring, and because they form one
        // else-if chain, the first marker found in this order decides how the URL is handled.
        if (url.endsWith("/INDEED/geoLookup") || url.endsWith("/m/INDEED/geoLookup")) {
            doGeoLocate();
            urlHandled = true;
        }

        else if (url.contains("/INDEED/setExternalJsUrl")) {
            // Accepted only when the URL's authority equals the homepage domain. From any other
            // host it is logged and still reported as handled, so the WebView does not load it.
            // Any exception during parsing returns false.
            try {
                URL externalUrl = new URL(url);
                if (isHomePageDomain(externalUrl.getAuthority())) {
                    HashMap<String, String> params = AppUtils.getDecodedParamsAsHashMap(externalUrl);

                    String webResourceSource = params.get("url");
                    AppUtils.setExternalJsUrl(getActivity().getApplicationContext(), webResourceSource);
                    urlHandled = true;
                } else {
                    IndeedLogger.error("Indeed/WebViewClient", "Ignoring setExternalJsUrl from host " + externalUrl.getHost());
                    urlHandled = true;
                }
            } catch (Exception e) {
                IndeedLogger.error("Indeed/WebViewClient", "Unable to parse url " + url);
                urlHandled = false;
            }
        }

        else if (url.contains("/INDEED/external")) {
            // The url parameter is resolved against the mobile homepage, so a relative value such
            // as /viewjob?jk=1 becomes an absolute URL on the homepage host, while an absolute
            // value is kept as is. ua and params are passed on unchanged and may be null.
            IndeedLogger.debug("Indeed/WebViewClient", "Overriding " + url);
            try {
                URL externalUrl = new URL(url);
                HashMap<String, String> paramMap = AppUtils.getDecodedParamsAsHashMap(externalUrl);
                String urlString = paramMap.get("url");
                String ua = paramMap.get("ua");
                String params = paramMap.get("params");
                HomepagePrefs prefs = new HomepagePrefs(getActivity());
                URL homepageUrl = new URL(prefs.getMobileHomepageWithScheme());
                URL urlUrl = new URL(homepageUrl, urlString);
                switchToExternal(urlUrl.toString(), ua, params);
                urlHandled = true;
            } catch (MalformedURLException e) {
                IndeedLogger.error("Indeed/WebViewClient", "Unable to parse externalUrl " + url);
                urlHandled = false;
            }
        }

        else if (url.contains("/INDEED/forceGroups")) {
            forceProctorGroups(url);
            urlHandled = true;
        }

        else if (url.contains("/fbmobredirect")) {
            try {
                // All decoded query parameters go to the activity unchanged as the login
                // configuration.
                URL fbLoginUrl = new URL(url);
                HashMap<String, String> paramMap = AppUtils.getDecodedParamsAsHashMap(fbLoginUrl);
                doFacebookLogin(paramMap);
                urlHandled = true;
            } catch (MalformedURLException e) {
                IndeedLogger.error("Indeed/WebViewClient", "Unable to parse fbLoginUrl " + url);
                urlHandled = false;
            }

        } else if (url.contains("/INDEED/dropbox")) {
            // A missing or empty callback, or a URL that cannot be parsed (getCallbackFunction
            // then returns null), leaves the URL unhandled, so the WebView loads it. The Google
            // Drive branch below follows the same rule.
            String callbackFunction = getCallbackFunction(url);
            if (!TextUtils.isEmpty(callbackFunction)) {
                doDropboxChoose(callbackFunction);
                urlHandled = true;
            } else {
                urlHandled = false;
            }
        } else if (url.contains("/INDEED/googleDrive")) {
            String callbackFunction = getCallbackFunction(url);
            if (!TextUtils.isEmpty(callbackFunction)) {
                doGoogleDriveChoose(callbackFunction);
                urlHandled = true;
            } else {
                urlHandled = false;
            }
        }

        else if (url.contains("/INDEED/setHomeCCAndGo")) {
            IndeedLogger.debug("Indeed/WebViewClient", "Got setHomeCCAndGo match: " + url);
            try {
                URL setHomeUrl = new URL(url);
                // Parse the parameters for the URL to go to, including the country code
                Map<String, String> paramMap = AppUtils.getDecodedParamsAsHashMap(setHomeUrl);
                String countryCode = paramMap.get("cc");

                // Example: ...setHomeCCAndGo?cc=de&q=nurse saves the domain for "de" and loads the
                // homepage with q=nurse and denyRedirect=true; cc itself is not forwarded.
                paramMap.remove("cc");
                paramMap.put("denyRedirect", "true");

                // save homepage prefs using the provided country code
                HomepagePrefs hpPrefs = new HomepagePrefs(getActivity());
                // When no domain is found for the code, no preference is saved and the URL is left
                // to the WebView.
                String domain = hpPrefs.getDomainForCountry(countryCode);
                if (domain != null) {
                    hpPrefs.saveCountryDomainPref(domain, countryCode);
                    // load homepage with new domain
                    loadHomepage(paramMap);
                    urlHandled = true;
                } else {
                    urlHandled = false;
                }
            } catch (MalformedURLException e) {
                IndeedLogger.error("Indeed/WebViewClient",
                        "Unable to parse setHomeCCAndGo url: " + url);
                urlHandled = false;
            }
        }

        // Launch any URL that doesn't use a web protocol in a separate app.
        else if (url.startsWith("http:") || url.startsWith("https:")) {
            // The web URL is loaded again with network info appended, and true is returned so the
            // WebView does not also load the original URL.
            view.loadUrl(AppUtils.appendNetworkInfo(getActivity(), new StringBuilder(url)));
            urlHandled = true;
        } else {
            // A non-web scheme such as tel: or mailto: is offered to other apps. If none can open
            // it, the failure is only logged, and the URL still counts as handled so the WebView
            // never tries to load it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                IndeedLogger.warn("Indeed/WebViewClient", "No app opens " + url, e);
            }
            urlHandled = true;
        }

        return urlHandled;
    }

    /**
     * Returns the decoded "callback" query parameter, or null when it is absent or the URL cannot
     * be parsed. The Google Drive branch uses it as well as the Dropbox branch.
     */
    private String getCallbackFunction(String url) {
        String callbackFunction;

        try {
            URL callbackUrl = new URL(url);
            HashMap<String, String> paramMap = AppUtils.getDecodedParamsAsHashMap(callbackUrl);
            callbackFunction = paramMap.get("callback");

        } catch (MalformedURLException e) {
            IndeedLogger.error("Indeed/WebViewClient",
                    "Unable to parse Dropbox callback function " + url);
            callbackFunction = null;
        }

        return callbackFunction;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        IndeedLogger.debug("Indeed/WebViewClient", "onLoadResource: " + url);
        // WebView calls this for each resource a page loads, so updateProctorGroups runs many
        // times per page.
        JobSearchApplication app = (JobSearchApplication) getActivity().getApplicationContext();
        app.updateProctorGroups();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        IndeedLogger.debug("Indeed/WebViewClient", "onPageFinished: " + url);
        // Writes cookies to persistent storage before the page is marked ready.
        CookieSyncManager.getInstance().sync();
        // only mark page as ready after the page loads
        pageReady = true;

        // Check if the page includes Indeed metadata (meta tags).
        queryPageMetadata();

        if (progressBar != null) {
            progressBar.setVisibility(ProgressBar.GONE);
        }
        webLogic.onPageFinished(url);
    }

    private void queryPageMetadata() {
        String getMetaTagsJs = getActivity().getResources().getString(R.string.jscall_getPageMetadata);
        // Runs the script held in the jscall_getPageMetadata string resource; its string result
        // comes back to the handler below.
        getActivity().webViewJsCall(getMetaTagsJs, new JsCallResultHandler() {
            @Override
            public void handleResult(String result) {
                // A null result is ignored, which keeps the null pageMetadata set in
                // onPageStarted. Invalid JSON clears the metadata, and onReceivePageMetadata then
                // resets the share details.
                if (result != null) {
                    try {
                        pageMetadata = PageMetadata.parseJson(result);
                    } catch (JSONException e) {
                        pageMetadata = null;
                        IndeedLogger.error("Indeed/WebViewClient", "Invalid JSON in page metadata", e);
                    }
                    onReceivePageMetadata(pageMetadata);
                }
            }
        });
    }

    private void onReceivePageMetadata(PageMetadata pageMetadata) {
        // Stores the value again because the method can also be called with a value that is not
        // yet in the field.
        this.pageMetadata = pageMetadata;

        if (pageMetadata == null) {
            // No page metadata; reset any previous metadata state.
            getActivity().setShareDetails(null, null, null, false);
        } else {
            // Stop paths are filed under the host of the metadata's url, which is the key
            // navigateUpWithHistoryStopPaths later looks up for past history entries.
            Uri uri = pageMetadata.getUri();
            String upNavStopPaths = pageMetadata.getUpNavStopPaths();
            if (!TextUtils.isEmpty(upNavStopPaths)) {
                registerUpNavStopPaths(uri.getHost(), upNavStopPaths);
            }
            getActivity().setShareDetails(pageMetadata.getShareUrl(),
                    pageMetadata.getShareMessage(), pageMetadata.getTk(),
                    pageMetadata.isFancyShare());
        }
    }

    /**
     * Paths build up per host across pages, and nothing in this class removes them. Example: "/m/,
     * /m/jobs?" and then "/m/jobs?" for the same host leave {"/m/", "/m/jobs?"}.
     */
    private void registerUpNavStopPaths(String host, String stopPathList) {
        Set<String> pathSet = upNavStopPaths.get(host);
        if (pathSet == null) {
            pathSet = new HashSet<String>();
            upNavStopPaths.put(host, pathSet);
        }
        // Each comma-separated piece is trimmed, and empty pieces are dropped, so "a, ,b" adds
        // only "a" and "b".
        String[] upNavPaths = TextUtils.split(stopPathList, ",");
        for (String path : upNavPaths) {
            path = path.trim();

            // Ignore empty strings.
            if (path.length() > 0 && !pathSet.contains(path)) {
                pathSet.add(path);
            }
        }
        IndeedLogger.info("Indeed/WebViewClient", "Up nav stop paths for '" + host + "': " + pathSet);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        IndeedLogger.debug("Indeed/WebViewClient", "onPageStarted: " + url);

        // The bar is shown even when no activity is attached; the reset below happens only when
        // one is.
        if (progressBar != null) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        MainActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Per-page state is cleared so that readiness, metadata, the JS up handler and share
        // details from the previous page do not carry over.
        pageReady = false;
        pageMetadata = null;
        clearNavigateUpJsHandler();
        activity.clearShareDetails();

        boolean isHomePage;
        try {
            // A malformed URL returns here, so the action bar and webLogic are not updated for
            // that load.
            isHomePage = isHomePage(url);
        } catch (MalformedURLException e) {
            IndeedLogger.error("Indeed/WebViewClient", "Attempted to load malformed URL: " + url, e);
            return;
        }

        // The homepage hides the up affordance and the new-search item; every other page shows
        // them.
        if (isHomePage) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                activity.getSupportActionBar().setHomeButtonEnabled(false);
            }
            activity.setShowNewSearchMenuItem(false);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                activity.getSupportActionBar().setHomeButtonEnabled(true);
            }
            activity.setShowNewSearchMenuItem(true);
        }
        webLogic.onPageStarted(url, isHomePage);
    }

    /**
     * @param jsNavHandler The function to call when going up in the hierarchy.
     */
    public void setNavigateUpJsHandler(String jsNavHandler) {
        // onPageStarted clears this, so a page must register its handler again after each load.
        this.navigateUpJsHandler = jsNavHandler;
    }

    public void clearNavigateUpJsHandler() {
        this.navigateUpJsHandler = null;
    }

    /**
     * Navigate "up" for the app's primary web view.
     */
    public void navigateUp(final WebView webView) {

        // If there's a JS-based navigate up handler registered, call it.
        // If it returns true, we're done. If there isn't one, or it does not
        // return true, then proceed with navigation through the history stop paths.

        String jsNavHandler = this.navigateUpJsHandler;
        if (jsNavHandler == null) {
            navigateUpWithHistoryStopPaths(webView);
        } else {
            // For a handler named app.up the page runs "return app.up.call()". Only the exact
            // result "true" counts as handled; any other result, including null, falls back to
            // history navigation.
            getActivity().webViewJsCall("return " + jsNavHandler + ".call()", new JsCallResultHandler() {
                @Override
                public void handleResult(String result) {
                    if ("true".equals(result)) {
                        // Handled by custom JS handler
                        IndeedLogger.debug("Indeed/WebViewClient", "Navigate up request was handled by JS handler");
                    } else {
                        // Not handled, perform regular navigation.
                        navigateUpWithHistoryStopPaths(webView);
                    }
                }
                @Override
                public void handleError(String error) {
                    // The base method logs the error; regular navigation then follows.
                    super.handleError(error);

                    // In this case, presume we should do regular navigation.
                    navigateUpWithHistoryStopPaths(webView);
                }
            });
        }
    }

    private void navigateUpWithHistoryStopPaths(WebView webView) {
        // Works on a copy of the back/forward list, taken when the request arrives.
        WebBackForwardList history = webView.copyBackForwardList();
        WebHistoryItem curItem = history.getCurrentItem();
        // With no current entry there is no history to walk, so the homepage is loaded.
        if (curItem == null || curItem.getUrl() == null) {
            IndeedLogger.debug("Indeed/WebViewClient", "Navigating up to home page");
            loadHomepage(null);
            return;
        }

        String curPath = Uri.parse(curItem.getUrl()).getPath();
        // Only entries before the current one are checked, nearest first: at index 3 it checks
        // indices 2, 1 and then 0.
        int curIndex = history.getCurrentIndex();
        int historyLength = curIndex;    // exclude current page
        for (int i = 1; i <= historyLength; i++) {
            String pastURL = history.getItemAtIndex(curIndex - i).getUrl();
            Uri pastUri = Uri.parse(pastURL);
            // History entries whose host has no registered stop paths are skipped.
            Set<String> pathSet = upNavStopPaths.get(pastUri.getHost());
            if (pathSet == null || pathSet.isEmpty()) {
                continue;               // no stop paths to match
            }
            String path = pastUri.getPath();
            // getPath excludes the query, so only the path has to match. A plain stop path skips
            // entries whose path equals the current page's path. With a trailing "?", the "?" is
            // removed and such entries still match. Example: the current page is /m/viewjob,
            // earlier entries are /m/ and /m/jobs, and the stop paths are {"/m/", "/m/jobs"}. i=1
            // finds /m/jobs, which differs from the current path, so the view goes back one step.
            for (String navPath : pathSet) {
                // by default, skip a history entry with the same path as the current page
                boolean matchSuffix = true;
                if (navPath.endsWith("?")) {
                    // if path ends with '?', also stop at the same path with different params
                    matchSuffix = false;
                    navPath = navPath.substring(0, navPath.length() - 1);
                }
                if (path != null && path.equals(navPath))  {
                    if (!matchSuffix || !path.equals(curPath)) {
                        IndeedLogger.debug("Indeed/WebViewClient", "Navigating 'up' to URL: " + pastUri.toString());
                        webView.goBackOrForward(-i);        // go back in history
                        return;
                    }
                }
            }
        }
        // no page meets up criteria; go to home page
        IndeedLogger.debug("Indeed/WebViewClient", "Navigating up to home page");
        // No earlier entry matched a stop path, so up leads to the homepage.
        loadHomepage(null);
    }

    /**
     * Returns true if the URL's host is the home page domain and its path is "/m/".
     */
    private boolean isHomePage(String urlStr) throws MalformedURLException {
        // The authority includes any port, and the path must be exactly "/m/"; "/m" does not
        // match, while "/m/?q=x" does because getPath excludes the query.
        URL url = new URL(urlStr);
        String path = url.getPath();
        String domain = url.getAuthority();
        return isHomePageDomain(domain) && "/m/".equals(path);
    }

    /**
     * Returns false when no activity is attached or the given authority is null; otherwise it
     * requires an exact match with the saved homepage domain.
     */
    private boolean isHomePageDomain(String domain) {
        Activity activity = getActivity();
        boolean isHomepageDomain = false;

        if (activity != null) {
            HomepagePrefs prefs = new HomepagePrefs(activity);
            String homepageDomain = prefs.getHomepageDomain();
            isHomepageDomain = homepageDomain.equals(domain);
        }

        return isHomepageDomain;
    }

    /**
     * True from onPageFinished until the next onPageStarted that has an activity attached.
     */
    public boolean isPageReady() {
        return pageReady;
    }
}
