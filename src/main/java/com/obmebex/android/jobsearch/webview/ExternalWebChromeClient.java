/*
 * Chrome client for ExternalActivity web views. It titles JavaScript dialogs with the page's
 * origin and opens sub-windows only when the user triggered them.
 */
package com.obmebex.android.jobsearch.webview;

import android.app.Activity;
import android.os.Message;
import android.webkit.WebView;

import com.obmebex.android.jobsearch.IndeedLogger;
import com.obmebex.android.jobsearch.R;

import java.net.MalformedURLException;
import java.net.URL;

public class ExternalWebChromeClient extends WebChromeClientBase {
    private final ExternalActivity activity;

    /**
     * Rejects any other Activity type with IllegalArgumentException, because onCreateWindow needs
     * ExternalActivity.createSubWindow.
     */
    public ExternalWebChromeClient(Activity activity, ExternalWebView webview) {
        super(activity, webview);

        if (!(activity instanceof ExternalActivity))
            throw new IllegalArgumentException("Can only be used with ExternalActivity");

        this.activity = (ExternalActivity) activity;
    }
    
    @Override
    protected String getJsDialogTitle(String url) {
        String title;

        try{
            URL alertUrl = new URL(url);
            title = webview.getContext().getString(R.string.js_dialog_title, 
                    alertUrl.getProtocol() + "://" + alertUrl.getHost());
        }
        catch(MalformedURLException e){
            title = webview.getContext().getString(R.string.js_dialog_title, 
                    url);
        }

        return title;
    }
    
    @Override
    public boolean onCreateWindow(WebView view, boolean dialog,
            boolean userGesture, Message resultMsg) {
        
        // Returning false tells the WebView that no window was created, so script-opened pop-ups
        // without a user gesture are ignored.
        if (!userGesture) {
            IndeedLogger.info("Indeed/ExternalWebChromeClient", 
                    "SubWindow requested, but wasn't user gesture initiated, so denying");
            return false;
        }
        
        IndeedLogger.debug("Indeed/ExternalWebChromeClient", 
                "Creating SubWindow");
        
        // The transport carried by the message receives the new window's WebView. sendToTarget
        // then hands it back so the WebView loads the requested page into the sub-window.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        
        SubWindow subWindow = activity.createSubWindow();
        transport.setWebView(subWindow.getWebView());

        resultMsg.sendToTarget();
        return true;
    }
}
