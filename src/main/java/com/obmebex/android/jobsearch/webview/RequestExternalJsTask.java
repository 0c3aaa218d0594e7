/*
 * Fetches a script over HTTP off the main thread and hands its text to an ExternalWebViewClient.
 * The WebView's CookieManager is used in both directions: its cookies for the URL go out with the
 * request, and the Set-Cookie headers of a 200 reply are stored back and synced before the body is
 * read. A failure or a non-200 reply yields an empty string, which is still passed on.
 */
package com.obmebex.android.jobsearch.webview;

import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.obmebex.android.jobsearch.IndeedLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;

public class RequestExternalJsTask extends AsyncTask<String, Void, String> {
  private final String TAG = "Indeed/RequestExternalJsTask";
  private final ExternalWebViewClient externalWebViewClient;

  public RequestExternalJsTask(ExternalWebViewClient externalWebViewClient) {
    this.externalWebViewClient = externalWebViewClient;
  }

  @Override
  protected String doInBackground(String... params) {
    // Arguments must be, in order, the script URL, the User-Agent and the referer; with fewer than
    // three an index error is thrown here, outside the try.
    IndeedLogger.debug(TAG, "Setting up JS request for " + params[0]);
    final StringBuilder responseBuilder = new StringBuilder();
    String externalJSurl = params[0];
    String userAgent = params[1];
    String referer = params[2];
    HttpURLConnection httpConn = null;
    try {
      URL url = new URL(externalJSurl);
      URLConnection conn = url.openConnection();
      CookieManager cookieManager = CookieManager.getInstance();

      httpConn = (HttpURLConnection)conn;

      httpConn.setRequestProperty("User-Agent", userAgent);
      httpConn.setRequestProperty("referer", referer);
      httpConn.setRequestProperty("Cookie", cookieManager.getCookie(externalJSurl));
      httpConn.setRequestMethod("GET");
      httpConn.connect();

      if(httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        IndeedLogger.debug(TAG, "Successfully received JS.");
        List<String> cookieList = httpConn.getHeaderFields().get("Set-Cookie");

        if (cookieList != null) {
          for(String cookie : cookieList) {
            // Cookies are stored under the connection's current URL, which can differ from the
            // requested one after a redirect.
            cookieManager.setCookie(httpConn.getURL().toString(), cookie);
          }
        }
        CookieSyncManager.getInstance().sync();
        InputStream content = httpConn.getInputStream();
          BufferedReader in = new BufferedReader(new InputStreamReader(content));
          String line;
          while ((line = in.readLine()) != null) {
            // readLine strips line endings, so each line gets one newline back and the result
            // always ends with a newline when non-empty.
            responseBuilder.append(line + "\n");
          }
          in.close();
      }
      else {
        IndeedLogger.error(TAG, "Failure, response code " + httpConn.getResponseCode());
      }

    } catch (UnknownHostException e) {
      IndeedLogger.error(TAG, e.toString());
    } catch (MalformedURLException e) {
      IndeedLogger.error(TAG, e.toString());
    } catch (ProtocolException e) {
      IndeedLogger.error(TAG, e.toString());
    } catch (IOException e) {
      IndeedLogger.error(TAG, e.toString());
      // Only this handler empties the builder, so a read error part-way through the body gives an
      // empty string rather than a partial script.
      responseBuilder.setLength(0);
    } finally {
      if (httpConn != null) {
        httpConn.disconnect();
      }
    }
    return responseBuilder.toString();
  }

  @Override
  protected void onPostExecute(String result) {
    IndeedLogger.debug(TAG, result);
    // Runs on the UI thread.
    externalWebViewClient.setJavascript(result);
  }
}
