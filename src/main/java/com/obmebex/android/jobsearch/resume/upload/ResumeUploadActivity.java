/*
 * Shows a file-chooser web page in an IndeedWebView and returns the resume file the user picks to
 * the calling activity. The window is sized to 95% of the display, both at creation and on each
 * configuration change. When the page navigates to a URL containing "/m/INDEED/fileChosen", the
 * "filename" query parameter is checked to stay inside files/resume. The file is then fetched with
 * the web view's cookies by RetrieveFileTask. returnResult turns a file name into a readable
 * content URI and finishes with RESULT_OK, or finishes with RESULT_CANCELED for a rejected name.
 */
package com.obmebex.android.jobsearch.resume.upload;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.obmebex.android.jobsearch.BaseActivity;
import com.obmebex.android.jobsearch.R;
import com.obmebex.android.jobsearch.IndeedLogger;
import com.obmebex.android.jobsearch.ServerConfig;
import com.obmebex.android.jobsearch.util.UrlUtils;
import com.obmebex.android.jobsearch.resume.upload.db.ResumeContentProvider;
import com.obmebex.android.jobsearch.webview.IndeedWebView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class ResumeUploadActivity extends BaseActivity {
    private IndeedWebView webView;

    /**
     * Each side becomes 95% of the default display, truncated by the int cast, so a 1080x1920
     * display gives a 1026x1824 window.
     */
    private void resizeWindow(){
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        params.height = (int)(display.getHeight() *0.95);
        params.width = (int)(display.getWidth() *0.95);
        getWindow().setAttributes(params);
    }
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private void downloadFile(String url, String outputFileName) {
        // Flushes pending cookie writes, then reads the cookie header for this URL and hands it to
        // RetrieveFileTask with the output name.
        CookieManager.getInstance().flush();
        final String cookie = CookieManager.getInstance().getCookie(url);
        final RetrieveFileTask downloadTask = new RetrieveFileTask(this, cookie, outputFileName);
        try {
            // A malformed URL is only logged, so the activity stays open and sets no result.
            downloadTask.execute(new URL(url));
        } catch (MalformedURLException e) {
            IndeedLogger.error("Indeed/ResumeUploadActivity", e.toString(), e);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test, so "a/../b.pdf"
     * passes while "../x" resolves outside and fails. The appended separator keeps a sibling such
     * as "resume2/..." from matching. An IOException counts as outside.
     */
    private boolean isInResumeDir(final String fileName) {
        final File dir = new File(getFilesDir(), "resume");
        try {
            final String base = dir.getCanonicalPath() + File.separator;
            return new File(dir, fileName).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Package-private, so other classes in this package can call it. It rejects null or
     * out-of-directory names the same way the page handler does, since it may be reached with a
     * name that did not come through that handler.
     */
    void returnResult(final String fileName) {
        if (fileName == null || !isInResumeDir(fileName)) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        final File dir = new File(getFilesDir(), "resume");
        final File file = new File(dir, fileName);
        final Uri resumeUri;
        // Below API 19 the file is registered through ResumeContentProvider, which keeps one path
        // in preferences. From 19 on, FileProvider builds the URI under the authority
        // "com.obmebex.android.jobsearch", which must match the manifest entry or getUriForFile
        // throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            // DATA carries the absolute path that ResumeContentProvider.insert stores and openFile
            // later serves. The MIME type is fixed to PDF whatever the file's extension.
            ContentValues fileParams = new ContentValues(3);
            fileParams.put(MediaStore.Files.FileColumns.DATA, file.toString());
            fileParams.put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName);
            fileParams.put(MediaStore.Files.FileColumns.MIME_TYPE,"application/pdf");
            resumeUri = getContentResolver().insert(ResumeContentProvider.CONTENT_URI, fileParams);

        }
        else{
            resumeUri = FileProvider.getUriForFile(this, "com.obmebex.android.jobsearch", file);
        }
        final Intent intent = new Intent();
        intent.setData(resumeUri);
        // Lets the receiving app read resumeUri without holding any permission on the provider.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        resizeWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.resume_indeed);
        this.webView = findViewById(R.id.resumeNotIndeedEdit);
        final WebViewClient wvc = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                IndeedLogger.debug("Indeed/ResumeUploadActivity", url);
                if (url.contains("/m/INDEED/fileChosen")) {
                    try {
                        final URL urlObj = new URL(url);
                        final HashMap<String, String> params = UrlUtils.getQueryParams(urlObj);
                        final String fileName = params.get("filename");
                        // Rejecting before any download means a name that escapes files/resume
                        // never reaches downloadFile or the file system.
                        if (fileName == null || !isInResumeDir(fileName)){
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                            return true;
                        }
                        String urlNoRandom = UrlUtils.removeRandomParam(params.get("url"));
                        // URLEncoder uses form encoding, so "my cv.pdf" is appended as
                        // "filename=my+cv.pdf", joined to the cleaned url with "&".
                        url = urlNoRandom + "&filename=" + URLEncoder.encode(fileName, "UTF-8");
                        downloadFile(url, fileName);
                    } catch (MalformedURLException | UnsupportedEncodingException e) {
                        IndeedLogger.error("Indeed/ResumeUploadActivity","Error decoding HashMap params", e);
                    }
                    return true;
                } else {
                    ResumeUploadActivity.this.webView.loadUrl(url);
                    return true;
                }
            }
        };
        this.webView.setWebViewClient(wvc);
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The title-bar spinner requested in onCreate shows until the page reports 100.
                setProgressBarIndeterminateVisibility(progress < 100);
            }});

        this.webView
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Gives the view focus on touch down or up if it lacks it. Returning false
                        // passes the event on, so the page still receives the tap.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_UP:
                                if (!v.hasFocus()) {
                                    v.requestFocus();
                                }
                                break;
                        }
                        return false;
                    }
                });


        CookieManager.getInstance().flush();
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();

        if (extras != null) {
            IndeedLogger.debug("Indeed/ResumeUploadActivity", extras.toString());
        }
        resizeWindow();

        final ServerConfig configuration = new ServerConfig(this);
        // The boolean extra defaults to false when absent and is forwarded to the web view before
        // the first load.
        final boolean intentFromIndeedApp = intent.getBooleanExtra("com.obmebex.android.indeedApp", false);
        webView.setResumeUpload(intentFromIndeedApp);
        // The start page is the configured base URL plus "/INDEED/chooseFile".
        webView.loadUrl(configuration.getBaseUrl() + "/INDEED/chooseFile");
    }

    @Override
    protected void onDestroy() {
        // Cookies are flushed and the resumein container emptied before the web view is destroyed
        // and super.onDestroy runs.
        CookieManager.getInstance().flush();
        ((LinearLayout) findViewById(R.id.resumein)).removeAllViews();
        webView.destroy();
        super.onDestroy();
        IndeedLogger.debug("Indeed/ResumeUploadActivity", "onDestroy() called");
    }

    @Override
    protected void onPause() {
        super.onPause();
        IndeedLogger.debug("Indeed/ResumeUploadActivity", "onPause() called");
        // A flush that throws IllegalStateException here is swallowed, so pausing never fails on
        // cookie storage.
        try {
            CookieManager.getInstance().flush();
        } catch (IllegalStateException e) {
            // Ignored.
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        IndeedLogger.debug("Indeed/ResumeUploadActivity", "onResume() called");
        try {
            // On IllegalStateException the flush is tried once more, and a second failure
            // propagates out of onResume.
            CookieManager.getInstance().flush();
        } catch (IllegalStateException e) {
            CookieManager.getInstance().flush();
        }
    }
}
