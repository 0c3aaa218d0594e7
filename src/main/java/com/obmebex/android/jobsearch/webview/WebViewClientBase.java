package com.obmebex.android.jobsearch.webview;

import android.app.Activity;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obmebex.android.jobsearch.IndeedLogger;

import java.lang.ref.WeakReference;

/**
 * Base of the app's web view clients: holds the activity weakly (null once it is gone) and logs
 * failed loads.
 */
public class WebViewClientBase extends WebViewClient {
    /**
     * Held weakly so this client never keeps a finished activity from being collected. getActivity
     * then gives null.
     */
    private final WeakReference<Activity> activityRef;

    public WebViewClientBase(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    Activity getActivity() {
        return activityRef.get();
    }

    /**
     * Returns true when the URL was handled here; the base handles none.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // false lets the web view load the URL itself.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Logs every failed request, subresources as well as the main frame.
        IndeedLogger.error("Indeed/WebViewClientBase", "Load failed", new WebViewLoadException(request, error));
    }
}
