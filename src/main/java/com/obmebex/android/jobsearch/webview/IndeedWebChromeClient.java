/*
 * Chrome client for IndeedWebView that titles JavaScript dialogs with the app name instead of the
 * page's URL.
 */
package com.obmebex.android.jobsearch.webview;

import android.app.Activity;

import com.obmebex.android.jobsearch.R;

public class IndeedWebChromeClient extends WebChromeClientBase {
    public IndeedWebChromeClient(Activity activity, IndeedWebView webview) {
        super(activity, webview);
    }
    
    @Override
    protected String getJsDialogTitle(String url) {
        return webview.getContext().getString(R.string.app_name);
    }
}
