/*
 * Runs one HTTP request in the background with HttpURLConnection and passes the result to a
 * callback on the main thread. The URL is resolved at construction, with relative paths resolved
 * against the mobile homepage. The cookie comes from the WebView CookieManager unless one is
 * given, and a process-wide user agent set through setUserAgent applies to every request.
 * doInBackground does not throw. A failure comes back as an AsyncHttpResponse that holds the
 * exception together with whatever status and headers were read before it.
 */
package com.obmebex.android.jobsearch.http;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.obmebex.android.jobsearch.HomepagePrefs;
import com.obmebex.android.jobsearch.IndeedLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class AsyncHttpRequest extends AsyncTask<Void, Void, AsyncHttpResponse> {
    /**
     * This is the default for constructors given no callback. A null callback passed to the other
     * constructors is also tolerated by onPostExecute.
     */
    private static final Callback EMPTY_CALLBACK = new Callback() {
        @Override
        public void onComplete(AsyncHttpResponse response) {
        }
    };

    private final Context context;
    private final URL url;
    private final String method;
    private final String cookie;
    private final Callback callback;

    public AsyncHttpRequest(Context context, String url) {
        this(context, url, "GET", EMPTY_CALLBACK);
    }

    public AsyncHttpRequest(Context context, String url, Callback callback) {
        this(context, url, "GET", callback);
    }

    public AsyncHttpRequest(Context context, String url, String method, Callback callback) {
        // The cookie is looked up with the resolved URL, so a relative path gets the site's cookies.
        this(context, url, method, CookieManager.getInstance().getCookie(interpretUrl(context, url).toString()), callback);
    }

    /**
     * A null cookie means no Cookie header is sent.
     */
    public AsyncHttpRequest(Context context, String url, String method, String
            cookie, Callback callback) {
        this.context = context;
        this.url = interpretUrl(context, url);
        this.method = method;
        this.cookie = cookie;
        this.callback = callback;
    }

    /**
     * @param url A URL, which may be complete, or not.
     * @return A complete URL. A given string will be returned if it is already a
     *         complete URL, or will be appended to the mobile homepage URL otherwise.
     */
    private static URL interpretUrl(Context context, String url) {
        try {
            final URL interpretedUrl;

            if (url.indexOf("://") == -1) {
                HomepagePrefs homepagePrefs = new HomepagePrefs(context);
                URL base = new URL(homepagePrefs.getMobileHomepageWithScheme());
                interpretedUrl = new URL(base, url);
            } else {
                interpretedUrl = new URL(url);
            }

            return interpretedUrl;
        } catch (MalformedURLException e) {
            // A malformed URL surfaces as an unchecked exception from the constructor, not through
            // the callback.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected AsyncHttpResponse doInBackground(Void... params) {
        HttpURLConnection urlConnection = null;

        // These initial values are returned when the failure comes before the response, so a code
        // of -1 means no status was read.
        int code = -1;
        String message = null;
        Map<String, List<String>> headers = null;
        byte[] body = null;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(method);

            String userAgent = getUserAgent();
            if (userAgent != null) {
                urlConnection.setRequestProperty("User-Agent", userAgent);
            }

            if (cookie != null) {
                urlConnection.setRequestProperty("Cookie", cookie);
            }

            // This call sends the request and waits for the status line.
            code = urlConnection.getResponseCode();
            message = urlConnection.getResponseMessage();
            headers = urlConnection.getHeaderFields();

            // getInputStream throws for status 400 and above; their body is on the error stream,
            // which is null when there is none.
            InputStream in = code >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream();

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];
            int read;
            // A null error stream leaves an empty body array rather than a null one.
            while (in != null && (read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
            }

            body = out.toByteArray();
            return new AsyncHttpResponse(code, message, headers, body, null);
        } catch (Exception e) {
            IndeedLogger.error("Indeed/AsyncHttpRequest", "Error connecting to: " + url.toString(), e);
            // If reading the body fails, code and headers are already set but body is still null,
            // because body is only assigned after the loop.
            return new AsyncHttpResponse(code, message, headers, body, e);
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(AsyncHttpResponse asyncHttpResponse) {
        // AsyncTask runs this on the main thread. A throwing callback is logged and swallowed, so
        // it cannot crash the caller.
        if (callback != null) {
            try {
                callback.onComplete(asyncHttpResponse);
            } catch (Exception e) {
                IndeedLogger.error("Indeed/AsyncHttpRequest", "Error in callback handler", e);
            }
        }
    }

    /**
     * This value is shared by every request. Synchronized access makes a value set on one thread
     * visible to the background tasks, and null leaves the connection's default User-Agent.
     */
    private static String userAgent;

    synchronized private static String getUserAgent() {
        return userAgent;
    }

    synchronized public static void setUserAgent(String userAgent) {
        AsyncHttpRequest.userAgent = userAgent;
    }

    public static interface Callback {
        void onComplete(AsyncHttpResponse response);
    }
}
