/*
 * Background task that sends an HTTP POST with no body, carrying the given Cookie header, and
 * reports the response status code. doInBackground runs off the main thread and returns the
 * status, or -1 when the URL cannot become a URI or the request fails; onPostExecute then logs
 * that value on the main thread.
 */
package com.obmebex.android.jobsearch.resume.upload;

import android.os.AsyncTask;

import com.obmebex.android.jobsearch.IndeedLogger;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class LogFileUploadTask extends AsyncTask<URL,Void,Integer> {

    private static final String TAG = "LogFileUploadTask";

    private final String cookieString;
    /**
     * Sentinel that no HTTP status uses, returned for any URI or I/O failure.
     */
    private static final int POST_EXCEPTION = -1;

    public LogFileUploadTask(String cookieString) {
        this.cookieString = cookieString;
    }

    @Override
    protected Integer doInBackground(URL... urls) {
        // Only the first URL passed to execute is posted; any others are ignored.
        URL url = urls[0];
        int status;

        HttpClient client = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(url.toURI());
            post.addHeader("Cookie", cookieString);

            HttpResponse responsePost = client.execute(post);

            status = responsePost.getStatusLine().getStatusCode();
        } catch (URISyntaxException e) {
                IndeedLogger.error(TAG, e.toString(), e);
                return POST_EXCEPTION;
        } catch (IOException e) {
           IndeedLogger.error(TAG, e.toString(), e);
            return POST_EXCEPTION;
        } finally {
            // Runs on every path, including the early returns, so the client's connections are
            // released after each attempt.
            client.getConnectionManager().shutdown();
        }

        return status;

    }

    @Override
    protected void onPostExecute(Integer result) {
        IndeedLogger.debug(TAG, "Result: " + result);
    }
}
