/*
 * Performs one log request on an executor thread. It POSTs to the message's URI with the message's
 * cookies as the Cookie header, logs the elapsed time and returns the HTTP status.
 */
package com.obmebex.android.jobsearch.log;

import com.obmebex.android.jobsearch.IndeedLogger;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

class RpcLoggerTask implements Callable<Integer> {
    private final RpcLogMessage message;

    public RpcLoggerTask(RpcLogMessage message) {
        super();
        this.message = message;
    }

    @Override
    public Integer call() throws Exception {
        // Starting negative lets a later add of the end time give elapsed ms, e.g. start 1000 and
        // end 1250 give 250.
        long runtime = -System.currentTimeMillis();
        HttpClient httpclient = null;

        try {
            IndeedLogger.debug("RpcLoggerTask",
                    message.getType().name() + " sending log message");

            httpclient = new DefaultHttpClient();
            final HttpPost httpost = new HttpPost(message.getUri());

            httpost.addHeader("Cookie", message.getCookieString());

            final HttpResponse responsePost = httpclient.execute(httpost);
            final int status = responsePost.getStatusLine().getStatusCode();

            runtime += System.currentTimeMillis();

            IndeedLogger.debug("RpcLoggerTask",
                    message.getType().name() + " logger response: " + status + " (" + runtime + "ms)");

            return status;
        } catch (IOException e) {
            runtime += System.currentTimeMillis();

            IndeedLogger.error("RpcLoggerTask", message.getType().name() + " logger failed (" + runtime + "ms)", e);
        } finally {
            // Runs after a returned status as well as after a failure, once the client exists.
            if (httpclient != null) httpclient.getConnectionManager().shutdown();
        }

        // Reached only after an IOException; other exceptions leave call and reach the Future's
        // caller as an ExecutionException.
        return -1;
    }
}
