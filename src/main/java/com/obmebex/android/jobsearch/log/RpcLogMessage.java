/*
 * Carries one log event to the background sender: a type that fixes the request path, the cookies
 * the web view holds for the mobile homepage, and a full URI with query parameters. The nested
 * Builder reads the cookies and the scheme and domain from the preferences when it is constructed,
 * then collects parameters. On build it writes the finished URI into the message. send and
 * bestEffortSend build the message and pass it to the RpcLogger singleton; the first returns a
 * Future, and the second waits up to 100 ms and yields the status code or null.
 */
package com.obmebex.android.jobsearch.log;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.obmebex.android.jobsearch.HomepagePrefs;

import java.util.concurrent.Future;

/**
 * Stores information used during asynchronous sending of log messages to the RPC loggers.
 */
public class RpcLogMessage {
    private final Type type;
    private final String cookieString;
    /**
     * Not final because only Builder.build sets it, after all parameters are appended; until then
     * it is null.
     */
    private String uri;

    private RpcLogMessage(Type type, String cookieString) {
        this.type = type;
        this.cookieString = cookieString;
    }

    public Type getType() {
        return type;
    }

    public String getCookieString() {
        return cookieString;
    }

    public String getUri() {
        return uri;
    }

    public static class Builder {
        private final RpcLogMessage message;
        private final Uri.Builder uriBuilder;

        public Builder(Context context, Type type) {
            final HomepagePrefs prefs = new HomepagePrefs(context);

            // Sync cookies before reading them for the log request
            final CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
            cookieSyncManager.sync();

            final CookieManager cookieManager = CookieManager.getInstance();
            final String cookieString = cookieManager.getCookie(prefs.getMobileHomepageWithScheme());

            message = new RpcLogMessage(type, cookieString);

            // The path comes from the message type, so each Type maps to its own endpoint on the
            // homepage domain.
            uriBuilder = new Uri.Builder().scheme(prefs.getScheme()).authority(prefs.getHomepageDomain())
                    .path(type.path);
        }

        public Builder parameter(String key, Integer value) {
            // A null Integer is sent as an empty value, so the key still appears, e.g. "count=".
            return parameter(key, value == null ? "" : value.toString());
        }

        public Builder parameter(String key, String value) {
            // Uri.Builder appends rather than replaces, so calling this twice with one key sends
            // that key twice.
            uriBuilder.appendQueryParameter(key, value);
            return this;
        }

        public RpcLogMessage build() {
            // Every build returns the same message instance, so building again after adding
            // parameters overwrites the uri of a message already handed out.
            message.uri = uriBuilder.build().toString();

            return message;
        }

        public Future<Integer> send() {
            return RpcLogger.getInstance().send(build());
        }

        /**
         * Blocks the calling thread for up to RpcLogger's default 100 ms; returns null on timeout
         * or any failure.
         */
        public Integer bestEffortSend() {
            return RpcLogger.getInstance().bestEffortSend(build());
        }
    }

    /**
     * Log message types, each with the path it is sent to.
     */
    public static enum Type {
        MESSAGE_RECEIVED("m/app/log/message/received"),
        MESSAGE_DISMISSED("m/app/log/message/dismissed"),
        MESSAGE_CLICKED("m/app/log/message/clicked"),
        OPEN_IN_BROWSER("m/app/log/openInBrowser"),
        SHARE("m/rpc/log/droid/share"),
        UPLOAD_CHOOSER("m/app/log/fileChooser"),
        UPLOAD_CHOOSER_ERROR("m/app/log/fileChooser/error"),
        WINDOW_OPEN_FAILED("m/app/log/windowOpenFailed"),
        BLOCKED_URL("m/rpc/log/droid/blockedurl"),
        APPSFLYER_ATTRIBUTION("m/rpc/appsflyer/referral/log");

        private final String path;

        private Type(String path) {
            this.path = path;
        }
    }
}
