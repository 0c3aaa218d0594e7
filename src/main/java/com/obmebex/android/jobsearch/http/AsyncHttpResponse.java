/*
 * Holds the outcome of one request: the status code (-1 when none was read), the message, headers,
 * raw body and any exception. getBodyAsText decodes the body using the charset named in
 * Content-Type, defaulting to UTF-8. getBodyAsJsonObject parses that text.
 */
package com.obmebex.android.jobsearch.http;

import com.obmebex.android.jobsearch.IndeedLogger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpResponse {
    private final int code;
    private final String message;
    private final Map<String, List<String>> headers;
    private final byte[] body;
    private final Exception exception;

    public AsyncHttpResponse(int code, String message, Map<String, List<String>> headers, byte[] body, Exception exception) {
        this.code = code;
        this.message = message;
        this.headers = headers;
        this.body = body;
        this.exception = exception;
    }

    public int getCode() {
        return code;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public String getBodyAsText() {
        String text;
        // A request that failed before its body was read has a null body and yields "".
        if (body == null) text = "";
        else {
            final String encoding;
            // The charset parameter of the first Content-Type value names the encoding. An unknown
            // name raises UnsupportedEncodingException and falls back to UTF-8.
            final String type = headers != null && headers.containsKey("Content-Type") ? headers.get("Content-Type").get(0) : null;
            // The match ignores case, but the map lookup above uses the exact key "Content-Type".
            // For example, "text/html; Charset=\"ISO-8859-1\"; x=y" skips the 8 characters of
            // "charset=", splits at ";", then trims and strips quotes to give ISO-8859-1.
            final int at = type == null ? -1 : type.toLowerCase(Locale.ROOT).indexOf("charset=");
            if (at >= 0) {
                encoding = type.substring(at + 8).split(";")[0].trim().replace("\"", "");
            } else {
                encoding = "UTF-8";
            }
            try {
                text = new String(body, encoding);
            } catch (UnsupportedEncodingException e) {
                IndeedLogger.warn("Indeed/AsyncHttpResponse", "UnsupportedEncodingException on " +
                        "HTTP response: " + encoding);
                text = new String(body, Charset.forName("UTF-8"));
            }
        }

        return text;
    }

    /**
     * An empty body gives "", which JSONObject rejects with JSONException.
     */
    public JSONObject getBodyAsJsonObject() throws JSONException {
        return new JSONObject(getBodyAsText());
    }

    /**
     * A response can carry both a status code and an exception, for instance when reading the body
     * failed after the status arrived.
     */
    public boolean hasException() {
        return exception != null;
    }

    public Exception getException() {
        return exception;
    }
}
