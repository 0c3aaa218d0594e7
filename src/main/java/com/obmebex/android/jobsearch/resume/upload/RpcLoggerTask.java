/*
 * Sends one HTTP POST with a fixed Cookie header to a URL on a background thread and logs the
 * status code. An IOException is logged and replaced by -1, so the debug log shows either a real
 * status or that value.
 */
package com.obmebex.android.jobsearch.resume.upload;

import android.os.AsyncTask;

import com.obmebex.android.jobsearch.IndeedLogger;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class RpcLoggerTask extends AsyncTask<String, Void, Integer> {
    private static final String TAG = "RpcLoggerTask";
    private static final int POST_EXCEPTION = -1;
    private final String cookieString;

    public RpcLoggerTask(final String cookies) {
        cookieString = cookies;
    }

    @Override
    protected Integer doInBackground(final String... params) {
        // Only the first argument is read, and calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        final String url = params[0];
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost post = new HttpPost(url);
            post.addHeader("Cookie", cookieString);
            HttpResponse postResponse = httpClient.execute(post);
            return postResponse.getStatusLine().getStatusCode();
        } catch (final IOException e) {
            IndeedLogger.error(TAG, e.toString(), e);
        }
        return POST_EXCEPTION;
    }

    @Override
    protected void onPostExecute(final Integer result) {
        // Runs on the UI thread, and the result is only logged.
        IndeedLogger.debug(TAG, "Result: " + result);
    }
}
