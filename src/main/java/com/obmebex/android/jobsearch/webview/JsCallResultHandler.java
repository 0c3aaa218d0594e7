package com.obmebex.android.jobsearch.webview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obmebex.android.jobsearch.IndeedLogger;

/**
 * Callback for JavaScript call results, delivered on the main looper.
 * The result is passed back to Java as a String.
 */
public abstract class JsCallResultHandler extends Handler {
    /**
     * Bound to the main looper, so handleResult and handleError run on the UI thread whichever
     * thread sends the message.
     */
    public JsCallResultHandler() {
        super(Looper.getMainLooper());
    }

    /**
     * Callback when the result is received.
     */
    public abstract void handleResult(String result);

    /**
     * Callback handler for errors returned from processing javascript calls.
     * By default, log the error and ignore the result.
     */
    public void handleError(String error) {
        IndeedLogger.error("Indeed/JsCallResultHandler", "Unhandled JavaScript error in JsCall: " + error);
    }

    @Override
    public void handleMessage(Message msg) {
        String obj = (String)msg.obj;
        // 0 means a result and 1 an error, matching the send methods below. Any other code is
        // dropped.
        switch (msg.what) {
            case 0: handleResult(obj); break;
            case 1: handleError(obj); break;
        }
    }

    /**
     * Send the JS call result to this handler.
     */
    public void sendResultMessage(String result) {
        Message msg = Message.obtain(this, 0, result);
        sendMessage(msg);
    }

    public void sendErrorMessage(String error) {
        Message msg = Message.obtain(this, 1, error);
        sendMessage(msg);
    }
}
