/*
 * WebView client for ExternalActivity that keeps http and https navigation inside the view and
 * sends other schemes to the system. It shows a progress bar and the stop control while a page
 * loads. On each page start it fetches a script through RequestExternalJsTask and records the
 * first URL whose host is not a configured site domain. The fields finished, javascript and view
 * are shared between the load callbacks and setJavascript. A script is injected once the page has
 * finished, whichever of the two arrives first.
 */
package com.obmebex.android.jobsearch.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.obmebex.android.jobsearch.Configuration;
import com.obmebex.android.jobsearch.IndeedLogger;
import com.obmebex.android.jobsearch.AppUtils;

import java.util.Collection;

public class ExternalWebViewClient extends WebViewClientBase {
    /**
     * Host names are matched against these configured domain values by exact string equality.
     */
    private static final Collection<String> INDEED_DOMAINS = Configuration.COUNTRY_MAP.values(); 
            
    private WebView view;
    private boolean finished = false;
    private String javascript;
    private String firstNonIndeedUrl = null;
    private ProgressBar progressBar;
    private RequestExternalJsTask jsTask;
    private final String params;

    public ExternalWebViewClient(ExternalActivity activity, String params) {
        super(activity);
        this.params = params;
    }
    
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }
    
    @Override
    ExternalActivity getActivity() {
        return (ExternalActivity)super.getActivity();
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        IndeedLogger.debug("Indeed/ExternalWebViewClient", "shouldOverrideUrlLoading(" + url + ")");
        
        // Returning true means the WebView does not load the URL itself. Only http and https URLs
        // fall through to false.
        if (super.shouldOverrideUrlLoading(view, url)) {
            // Already handled by the base client
        }
        else if (url.startsWith("market:")) {
            // market: URLs are never loaded in this view
        }
        else if (url.startsWith("http:") || url.startsWith("https:")) {
            return false; // We'll try to load this internally.
        }
        else {
            // Any other scheme is offered to the system. If no app handles it, the failure is
            // logged and the view stays on its current page.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                IndeedLogger.warn("Indeed/ExternalWebViewClient", "No app opens " + url, e);
            }
        }
        
        return true;
    }
    
    @Override
    public void onLoadResource(WebView view, String url) {
        IndeedLogger.debug("Indeed/ExternalWebViewClient", "onLoadResource: " + url);
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        // Flushes cookies set by the finished page to persistent storage.
        CookieSyncManager.getInstance().sync();
        
        IndeedLogger.debug("Indeed/ExternalWebViewClient", "onPageFinished: " + url);        
        finished = true;
        
        // Marks the page done and injects a script that is already available. A script that
        // arrives later is injected by setJavascript.
        this.view = view;
        if (!TextUtils.isEmpty(javascript)) {
            injectJavascript();
        }
        
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        
        getActivity().setStopEnabled(false);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        IndeedLogger.debug("Indeed/ExternalWebViewClient", "onPageStarted: " + url);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        String host = Uri.parse(url).getHost();
        ExternalActivity externalActivity = getActivity();
        if (externalActivity != null) {
            externalActivity.setStopEnabled(true);
            // getActionBar only exists from Honeycomb (API 11) on, so older devices keep their
            // title unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && externalActivity.getActionBar() != null) {
                externalActivity.getActionBar().setTitle(host);
            }
        }

        // Clears the previous page's script and finished flag so that it is not injected into the
        // new page.
        this.view = view;
        finished = false;
        javascript = null;

        String appUserAgent = ((ExternalWebView) view).getDefaultUserAgentString();

        String jsUrl = AppUtils.getExternalJsUrl(externalActivity);
        // Non-empty params are appended as a query string, e.g. params "a=1" gives jsUrl + "?a=1".
        if (!TextUtils.isEmpty(params))
            jsUrl += "?" + params;
        try {
            // Cancels the task for the previous page so that each page start has its own request.
            // The task receives the script URL, the view's default user agent and the page URL.
            if (this.jsTask != null) {
                this.jsTask.cancel(true);
            }
            this.jsTask = new RequestExternalJsTask(this);
            this.jsTask.execute(jsUrl, appUserAgent, url);
        }
        catch(IllegalStateException e) {
            IndeedLogger.error("Indeed/ExternalWebViewClient", "Did this get called twice?", e);
        }

        // Only the first non-matching host is kept; later pages never overwrite it.
        if (firstNonIndeedUrl == null && !INDEED_DOMAINS.contains(host)){
            IndeedLogger.debug("Indeed/ExternalWebViewClient", "actual external URL: " + url);
            firstNonIndeedUrl = url;
        }
    }
    
    /**
     * Stores the script for the current page. An empty or null script is stored but never
     * injected.
     */
    public void setJavascript(String js) {
        this.javascript = js;
        
        if (finished && !TextUtils.isEmpty(js)) {
            injectJavascript();
        }
    }
    
    /**
     * Runs the script in the current page through a javascript: URL, using the view recorded by
     * the last onPageStarted or onPageFinished.
     */
    private void injectJavascript() {
        if(!TextUtils.isEmpty(javascript)) {
            view.loadUrl("javascript:" + javascript);
        }
    }
    
    String getFirstNonIndeedUrl() {
        return firstNonIndeedUrl;
    }
}
