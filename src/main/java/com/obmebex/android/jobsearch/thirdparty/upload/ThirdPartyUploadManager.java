/*
 * Common base for the upload managers. It holds the activity only weakly, so a manager does not
 * keep a destroyed activity alive. It delivers results by calling a JavaScript function in the web
 * view, and that function's name must be set with setCallbackFunction before
 * sendDataToWebapp(JSONObject) runs.
 */
package com.obmebex.android.jobsearch.thirdparty.upload;

import com.obmebex.android.jobsearch.MainActivity;
import com.obmebex.android.jobsearch.webview.IndeedWebView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class ThirdPartyUploadManager {
    public final WeakReference<MainActivity> activityRef;
    private final IndeedWebView indeedWebView;
    private String callbackFunction;
    public ThirdPartyUploadManager(MainActivity activity, IndeedWebView indeedWebView) {
        this.activityRef = new WeakReference<MainActivity>(activity);
        this.indeedWebView = indeedWebView;
    }
    public void setCallbackFunction(String callback) {
        this.callbackFunction = callback;
    }
    public void sendDataToWebapp(JSONObject jsonObject) {
        // Pass the JSON text as an escaped JavaScript string literal
        indeedWebView.loadUrl("javascript:" + callbackFunction + "(" + JSONObject.quote(jsonObject.toString()) + ")");
    }
}
