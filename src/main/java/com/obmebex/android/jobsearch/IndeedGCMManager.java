package com.obmebex.android.jobsearch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages the GCM registration and stuff.
 *
 */
public class IndeedGCMManager {
  
  private static final String TAG = "Indeed/GCMManager";
  
  // Config key name
  public static final String REG_ID_KEY = "registrationId";
  public static final String PREFERENCES_NAME = "com.obmebex.android.jobsearch.GCM";
  public static final String NOTIFICATION_ACTION = "com.obmebex.android.jobsearch.GCM";
  public static final String INTENT_URL = "url";
  
  private static final String REGISTERED_WITH_INDEED_PREF = "registeredWithIndeed";
  private static final String REG_ID_UPDATE_FAILED = "regIdUpdateFailed";
  private static final int INDEED_UPDATE_PAYLOAD_VERSION = 0;
  
  public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
  
  /**
   * Returns null when the device cannot use GCM or GCMRegistrar is not set up. Callers must treat
   * null and empty alike.
   */
  public static String getRegistrationId(Context context) {
    if (!isDeviceGCMCompatible(context)) {
      IndeedLogger.warn(TAG, "Device does not support GCM");
      return null;
    }
    
    String oldRegId = null;
    try {
      oldRegId = GCMRegistrar.getRegistrationId(context);
    } catch (IllegalStateException e) {
      IndeedLogger.error(TAG, "GCM isn't setup correctly?", e);
    }
    return oldRegId;
  }
  
  public static void setupGCM(Context context) {
    String oldRegId = getRegistrationId(context);

    // No stored ID starts an asynchronous registration. An existing ID is refreshed only after an
    // app update.
    if (TextUtils.isEmpty(oldRegId)) {
      // Automatically makes asynchronous request and the regid is sent back
      // to GCMIntentService.onRegistered
      try {
        GCMRegistrar.register(context, SENDER_ID);
      } catch (IllegalStateException e) {
        IndeedLogger.error(TAG, "GCM isn't setup correctly?", e);
      }
    } else {
      
      if (AppUtils.wasAppUpdatedSinceLastLaunch(context)) {
        IndeedGCMManager.reRegisterWithGCM(context);
      }
      
      IndeedLogger.verbose(TAG, "Already registered");
    }
  }

  /**
   * Returns true on SDK 8 or later unless checkDevice reports GCM unsupported. A manifest setup
   * error is logged but still counts as compatible.
   */
  private static boolean isDeviceGCMCompatible(Context context) {
    // GCM only works in SDK >= 2.2
    boolean compatible = false;
    
    // TODO move this to AppUtils for all GCM related functions
    int buildVersion = AppUtils.getSDKVersion();
    // SDK 8 is the minimum level for GCM.
    if (buildVersion >= Build.VERSION_CODES.FROYO) {
      // Check the device and manifest.
      // This also throws exceptions if device isn't compatible.
      // TODO are any of these required? check if connection exists will throw exceptions too.
      try {
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
      } catch (UnsupportedOperationException e) {
        // GCM unavailable for device
        return compatible;
      } catch (IllegalStateException e) {
        IndeedLogger.error(TAG, "GCM isn't setup correctly?", e);
      }
      
      compatible = true;
    }
    
    return compatible;
  }
  
  /**
   * Check a flag to see if this device has been registered with Indeed to send
   * notifications.
   */
  public static boolean isDeviceRegisteredWithIndeed(Context context) {
    boolean deviceRegisteredWithIndeed = false;
    // On an incompatible device this always returns false, whatever flag is stored.
    if (isDeviceGCMCompatible(context)) {
      SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      deviceRegisteredWithIndeed = settings.getBoolean(REGISTERED_WITH_INDEED_PREF, false);
    }
    return deviceRegisteredWithIndeed;
  }
  
  /**
   * Mark this device as being registered with Indeed.
   */
  public static void registerDeviceWithIndeed(Context context) {
    SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(REGISTERED_WITH_INDEED_PREF, true);
    editor.commit();
  }
  
  /**
   * Force unregister application with GCM, and register it again to request
   * a new registration ID. This is called after the application has been updated.
   * 
   */
  public static void reRegisterWithGCM(Context context) {
    try {
      // Unregister then register requests a fresh ID. Each result comes back through the
      // GCMIntentService callbacks.
      GCMRegistrar.unregister(context);
      GCMRegistrar.register(context, IndeedGCMManager.SENDER_ID);
    } catch (IllegalStateException e) {
      IndeedLogger.error(TAG, "GCM isn't setup correctly?", e);
    }
  }
  
  public static void saveRegistrationId(String regId, Context context) {
    SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(REG_ID_KEY, regId);
    editor.commit();
  }
  
  /**
   * Update Indeed's database with the most recent regID if this phone is marked
   * as ready to be registered.
   * 
   */
  public static void sendRegIdToIndeed(Context context) {
    // Only send reg IDs for users that have requested it.
    if (IndeedGCMManager.isDeviceRegisteredWithIndeed(context)) {
      final StringEntity message;
      
      try {
        JSONObject json = new JSONObject();
        String deviceId = AppUtils.getDeviceId(context);
        json.put("device_id", deviceId);
        // This may be null on an incompatible device, and the payload is still sent in that case.
        String regId = IndeedGCMManager.getRegistrationId(context);
        json.put("reg_id", regId);
        json.put("v", INDEED_UPDATE_PAYLOAD_VERSION);
        message = new StringEntity(json.toString());
      } catch (JSONException e) {
        IndeedLogger.error(TAG, "Unable to create message payload", e);
        IndeedGCMManager.markRegIdUpdateAsFailed(context);
        return;
      } catch (UnsupportedEncodingException e) {
        IndeedLogger.error(TAG, "Unable to create message payload", e);
        IndeedGCMManager.markRegIdUpdateAsFailed(context);
        return;
      }
    
      final String url = new ServerConfig(context).routedUrl("https://secure.jobsearch.example/rpc/android/update");

      HttpPost httpPost = new HttpPost(url);
      // TODO rearrange http client timeout settings?
      httpPost.setHeader("Accept", "application/json");
      httpPost.setHeader("Content-type", "application/json");
      // The payload version goes in both the body and a header, so keep the two in step.
      httpPost.setHeader("v", String.valueOf(INDEED_UPDATE_PAYLOAD_VERSION));
      httpPost.setEntity(message);
      HttpClient httpclient = new DefaultHttpClient();
      
      try {
        HttpResponse response = httpclient.execute(httpPost);
        
        // Mark that we updated our registration ID.
        Header updatedHeader = response.getFirstHeader("Registration-ID-Updated");
        // Only a "Registration-ID-Updated: 1" header clears the failed flag. Any other response,
        // including HTTP 200 without the header, counts as a failure.
        if (updatedHeader != null && "1".equals(updatedHeader.getValue())) {
          IndeedGCMManager.markRegIdUpdateAsSucceeded(context);
        } else {
          IndeedGCMManager.markRegIdUpdateAsFailed(context);
        }
      } catch (IOException e) {
        IndeedLogger.error(TAG, "Failed to send updated regId to Indeed", e);
        IndeedGCMManager.markRegIdUpdateAsFailed(context);
      } finally {
        httpclient.getConnectionManager().shutdown();
      }
    }
  }
  
  /**
   * Determine whether we were unable to notify Indeed of a recent regID update
   * the last time we tried.
   */
  public static boolean didLastRegIdUpdateFail(Context context) {
    SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    return settings.getBoolean(REG_ID_UPDATE_FAILED, false);
  }
  
  private static void markRegIdUpdateAsFailed(Context context) {
    editRegIdUpdateFailedPref(context, true);
  }
  
  private static void markRegIdUpdateAsSucceeded(Context context) {
    editRegIdUpdateFailedPref(context, false);
  }
  
  private static void editRegIdUpdateFailedPref(Context context, boolean failed) {
    SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(REG_ID_UPDATE_FAILED, failed);
    editor.commit();
  }
}
