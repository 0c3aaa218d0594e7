package com.obmebex.android.jobsearch;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.AdX.tag.AdXConnect;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;

/**
 * Retrieves referral information about this session from AdX and send to Indeed.
 *
 * TODO Refactor most of this class into an ApiRequestTask so we don't need to redefine code for each request we make
 */
public class RetrieveAdXReferralTask extends AsyncTask<Void, Void, Boolean> {
  // TODO move this to Constants
  private static final int MAX_ATTEMPTS = 4;
  private static final int TIMEOUT = 15;
  private static final String RPC_SAVE_REFERRAL_PATH = "rpc/adx/referral";
  private static final String TAG = "Indeed/RetrieveAdXReferralTask";
  private static final String REFERRAL_COOKIE_NAME = "RF";

  private final static String REFERRAL_ORGANIC = "Mob :: Brand";
  private final static String REFERRAL_NONE = "noref";

  private final String userAgent;
  private final int attemptNumber;

  private final Context context;

  public RetrieveAdXReferralTask(Context context, String userAgent) {
    this.context = context;
    this.userAgent = userAgent;
    this.attemptNumber = 1;
  }
  
  public RetrieveAdXReferralTask(Context context, String userAgent, int attemptNumber) {
    this.context = context;
    this.userAgent = userAgent;
    this.attemptNumber = attemptNumber;
  }

  @Override
  protected Boolean doInBackground(Void... voids) {
    String referralInfo;
    
    // Retrieve the referral string from others.
    if (attemptNumber <= MAX_ATTEMPTS) {
      // Retrieve referral info from AdX
      referralInfo = AdXConnect.getAdXReferral(context, TIMEOUT);
      
      // Returning false makes onPostExecute start the next attempt.
      if (referralInfo == null ) {
        return false;
      }
    } else if (attemptNumber == MAX_ATTEMPTS + 1) {
      referralInfo = REFERRAL_NONE;
    } else {
      return true;
    }
    
    // Organic referrals are not reported, and returning true ends the retries.
    if (REFERRAL_ORGANIC.equals(referralInfo)) {
      return true;
    }

    IndeedLogger.debug(TAG, "Retrieved referral info: " + referralInfo);

    HomepagePrefs prefs = new HomepagePrefs(context);
    String homepage = prefs.getMobileHomepageWithScheme();
        
    // This assumes the homepage ends with a slash so the path appends cleanly.
    StringBuilder saveReferralUrl = new StringBuilder(homepage);
    saveReferralUrl.append(RPC_SAVE_REFERRAL_PATH);
    saveReferralUrl.append("?ref=");
    saveReferralUrl.append(AppUtils.urlEncode(referralInfo));

    HttpURLConnection httpConn = null;
    try {
      URL url = new URL(saveReferralUrl.toString());
      httpConn = (HttpURLConnection) url.openConnection();

      // Add the headers to authenticate the user against Indeed servers
      CookieManager cookieManager = CookieManager.getInstance();
      // Sends the WebView's cookies so the server can identify the user.
      httpConn.setRequestProperty("Cookie", cookieManager.getCookie(saveReferralUrl.toString()));
      httpConn.setRequestProperty("User-Agent", userAgent);
      httpConn.setRequestMethod("POST");
      httpConn.connect();

      int responseCode = httpConn.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        return false;
      }

      // The API response sets the referral cookie, so copy it into the cookie store
      List<String> cookieList = httpConn.getHeaderFields().get("Set-Cookie");
      if (cookieList != null) {
        for (String cookieTemp : cookieList) {
          // Cookie headers may include extra metadata in addition to key/value pair. We only
          // care about the key/value pair, so parse that out if it exists.
          String cookie = cookieTemp.split(";")[0];
          int index = cookie.indexOf("=");
          if (index > -1) {
            String name = cookie.substring(0, index);
            if (REFERRAL_COOKIE_NAME.equals(name)) {
              cookieManager.setCookie(httpConn.getURL().toString(), cookieTemp);
              // Only the first RF cookie is copied.
              break;
            }
          }
        }
      }
      // This pushes the new cookie to persistent storage so the WebView sees it.
      CookieSyncManager.getInstance().sync();
    } catch (MalformedURLException e) {
      IndeedLogger.error(TAG, "Somehow adx referral URL is malformed: " + saveReferralUrl.toString(), e);
      return false;
    } catch (ProtocolException e) {
      IndeedLogger.error(TAG, e.toString());
      return false;
    } catch (IOException e) {
      IndeedLogger.error(TAG, e.toString());
      return false;
    } finally {
      if (httpConn != null) httpConn.disconnect();
    }
    
    IndeedLogger.debug(TAG, "Successfully saved referral info.");
    return true;
  }
  
  @Override
  protected void onPostExecute(Boolean retrievedReferral) {
    // Every false result spawns a new task with attemptNumber+1. This chain ends because the
    // attempt after MAX_ATTEMPTS+1 returns true. A network failure on the "noref" attempt still
    // moves on to the final true.
    if (!retrievedReferral) {
      // Try again with the next attempt number
      new RetrieveAdXReferralTask(this.context, userAgent, attemptNumber + 1).execute();
    }
  }
}
