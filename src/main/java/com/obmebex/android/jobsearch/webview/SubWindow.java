/*
 * Shows a second WebView in a full-screen overlay added to a parent ViewGroup, and does so as soon
 * as it is constructed. Its two private clients forward the callbacks they override to the
 * parent's WebViewClient and WebChromeClient, so the pop-up shares the parent's navigation, error,
 * auth and JavaScript dialog handling. Window events stay local: a new window is refused, and a
 * close request, from the page or the close button, tears the overlay down. Closing detaches and
 * destroys the WebView first and fires the onClosed callback last.
 */
package com.obmebex.android.jobsearch.webview;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.obmebex.android.jobsearch.IndeedLogger;
import com.obmebex.android.jobsearch.R;
import com.obmebex.android.jobsearch.AppUtils;
import com.obmebex.android.jobsearch.util.Callback;

public class SubWindow {
  /**
   * A single shared instance is used for the overlay, filling the parent in both directions.
   */
  protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS =
      new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

  private final Activity activity;
  private final WebViewClient webViewClient;
  private final WebChromeClient webChromeClient;
  private final ViewGroup parentViewGroup;
  private final Callback<Void> onClosed;
  private final View subWindowView;
  private final WebView webView;
  
  public SubWindow(Activity activity,
                   ViewGroup parentViewGroup,
                   WebViewClient parentClient,
                   WebChromeClient parentChromeClient,
                   Callback<Void> onClosed) {
    this.activity = activity;
    this.parentViewGroup = parentViewGroup;
    this.onClosed = onClosed;
    
    // Both wrappers must exist before configureAndShow, which installs them on the WebView.
    webViewClient = new SubWindowClient(parentClient);
    webChromeClient = new SubWindowChromeClient(parentChromeClient);

    // Inflated without a parent, so the layout is attached only by the addView in
    // configureAndShow.
    subWindowView = activity.getLayoutInflater().inflate(R.layout.browser_subwindow, null);
    webView = new WebView(activity);
    // Construction shows the window; there is no separate show call.
    configureAndShow();
  }

  private void configureAndShow() {
    webView.setWebViewClient(webViewClient);
    webView.setWebChromeClient(webChromeClient);
    
    AppUtils.configureDefaultWebSettings(webView.getSettings());

    ViewGroup inner = subWindowView.findViewById(R.id.subwindow_inner_container);
    inner.addView(webView, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    ImageButton cancel = subWindowView.findViewById(R.id.subwindow_close);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The button goes through the chrome client instead of calling close directly, so the
        // page's window.close and the button share one path.
        webChromeClient.onCloseWindow(webView);
      }
    });
    
    // Added last, once the WebView is inside the inner container, and appended after the parent's
    // existing children.
    parentViewGroup.addView(subWindowView, COVER_SCREEN_PARAMS);
    
    webView.requestFocus();
  }
  
  public void close() {
    IndeedLogger.debug("Indeed/WebView/SubWindow", "Closing SubWindow");

    // take our proxy off of the progress, so it doesn't call back into this window
    webChromeClient.onProgressChanged(webView, 100);
    // detach the webview from its container before destroying it.
    ViewGroup innerContainer = subWindowView.findViewById(R.id.subwindow_inner_container);
    // If the layout has no inner container, only the outer view is removed.
    if (innerContainer != null) {
      innerContainer.removeAllViews();
    }
    parentViewGroup.removeView(subWindowView);
    // Destroyed only after leaving the view tree; the WebView must not be used after this,
    // including from onClosed.
    webView.destroy();

    if (onClosed != null) {
      try {
        // Runs after the WebView is destroyed; an exception from the handler is logged and not
        // rethrown, so close still returns normally.
        onClosed.call(null);
      } catch (Exception e) {
        IndeedLogger.error("Indeed/WebView/SubWindow", "Uncaught exception in SubWindow.onClosed handler", e);
      }
    }
  }
  
  public WebView getWebView() {
    // The same instance lives until close destroys it.
    return webView;
  }

  // pass-through for WebChromeClient that closes the SubWindow on appropriate events.
  private class SubWindowChromeClient extends WebChromeClient {
    /**
     * Receives only the callbacks overridden below; onCreateWindow and onCloseWindow are handled
     * here and never reach it.
     */
    private final WebChromeClient parentChromeClient;
    
    private SubWindowChromeClient(WebChromeClient parentChromeClient) {
      this.parentChromeClient = parentChromeClient;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
      // can't have sub-sub-windows...
      IndeedLogger.error("Indeed/WebView/SubWindow", "SubWindow cannot open a new window");
      // return false so the webview knows we didn't handle this request.
      return false;
    }
    
    @Override
    public void onCloseWindow(WebView window) {
      // close this subwindow instead.
      close();
    }
    
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      // The parent sees progress for the pop-up's WebView, and close uses this path to report 100.
      parentChromeClient.onProgressChanged(view, newProgress);
    }
    
    
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      // Dialogs are left to the parent; its return value tells the WebView whether it will resolve
      // the result.
      return parentChromeClient.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
      return parentChromeClient.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, JsPromptResult result) {
      return parentChromeClient.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
      return parentChromeClient.onJsBeforeUnload(view, url, message, result);
    }
  }

  // pass-through class for webviewclient methods.
  private class SubWindowClient extends WebViewClient {
    /**
     * WebViewClient callbacks not overridden here keep their default behaviour and never reach the
     * parent.
     */
    private final WebViewClient parentClient;
    
    private SubWindowClient(WebViewClient parentClient) {
      this.parentClient = parentClient;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
      parentClient.doUpdateVisitedHistory(view, url, isReload);
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // The parent decides URL overrides for pop-up loads too, receiving the pop-up's WebView as
      // the view.
      return parentClient.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      parentClient.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                          String host, String realm) {
      parentClient.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
      parentClient.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      parentClient.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
      return parentClient.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
      parentClient.onUnhandledKeyEvent(view, event);
    }
  }
}
