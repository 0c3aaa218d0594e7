package com.obmebex.android.jobsearch.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.obmebex.android.jobsearch.IndeedLogger;
import com.obmebex.android.jobsearch.AppUtils;
import com.obmebex.android.jobsearch.ServerConfig;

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
 * Wraps GCMRegistrar and keeps the registration state and the server-update state in the
 * "com.obmebex.android.jobsearch.GCM" preferences.
 */
public class IndeedGCMManager
{
    /**
     * Gets the registration ID, or returns an empty String if it hasn't been set yet.
     * The GCMRegistrar stores the regId in the context's SharedPreferences.
     * Returns null if GCM cannot be used on this device
     */
    public static String getRegistrationId(Context context)
    {
        // Stays null when the device is incompatible or GCMRegistrar throws IllegalStateException,
        // which callers must tell apart from "".
        String registrationId = null;
        if (!isDeviceGCMCompatible(context))
        {
            IndeedLogger.warn("Indeed/GCMManager", "Device does not support GCM");
        }
        else
        {
            try
            {
                registrationId = GCMRegistrar.getRegistrationId(context);
            }
            catch (IllegalStateException e)
            {
                IndeedLogger.error("Indeed/GCMManager", "GCM isn't setup correctly?", e);
            }
        }
        return registrationId;
    }

    /**
     * Registers with GCM, if it hasn't already been registered with
     */
    public static void setupGCM(Context context)
    {
        final String regId = getRegistrationId(context);

        // Both null (incompatible or misconfigured) and "" (never registered) lead to a
        // registration attempt.
        if (TextUtils.isEmpty(regId))
        // Register with GCM (after which, onRegistered() will get called in IndeedGCMIntentService)
        {
            try
            {
                // TODO need to avoid swallowing this?
                GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
            }
            catch (IllegalStateException e)
            {
                IndeedLogger.error("Indeed/GCMManager", "GCM isn't setup correctly?", e);
            }
        }
        else
        {
            // On app updates, re-register with GCM
            if (AppUtils.wasAppUpdatedSinceLastLaunch(context))
            {
                // After an update, a fresh ID is requested even though one is stored.
                reRegisterWithGCM(context);
            }

            IndeedLogger.verbose("Indeed/GCMManager", "Already registered");
        }
    }

    /**
     * A missing GCM device support reports false. A manifest or setup error reports true, so
     * callers still attempt GCM and get the error logged again.
     */
    private static boolean isDeviceGCMCompatible(Context context)
    {
        boolean deviceIsCompatible = false;
        try
        {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            deviceIsCompatible = true;
        }
        catch (UnsupportedOperationException e)
        {
            deviceIsCompatible = false;
        }
        catch (IllegalStateException e)
        {
            IndeedLogger.error("Indeed/GCMManager", "GCM isn't setup correctly?", e);
            deviceIsCompatible = true;
        }
        return deviceIsCompatible;
    }

    public static boolean isDeviceRegisteredWithIndeed(Context context)
    {
        boolean registered = false;
        // An incompatible device always reports unregistered, whatever the stored flag says.
        if (isDeviceGCMCompatible(context))
        {
            final SharedPreferences prefs = context.getSharedPreferences("com.obmebex.android.jobsearch.GCM", Context.MODE_PRIVATE);
            registered = prefs.getBoolean("registeredWithIndeed", false);
        }
        return registered;
    }

    /**
     * Records that the device was registered with the server.
     */
    public static void registerDeviceWithIndeed(Context context)
    {
        final SharedPreferences prefs = context.getSharedPreferences("com.obmebex.android.jobsearch.GCM", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("registeredWithIndeed", true);
        // commit writes synchronously, so a later read within the same process sees the flag.
        editor.commit();
    }

    /**
     * Unregisters with GCM and re-registers, in order to get a new ID, which is
     * automatically stored by GCMRegistrar and passed to onRegistered() by GCMBaseIntentService.
     */
    public static void reRegisterWithGCM(Context context)
    {
        // If unregister throws, register is skipped; only IllegalStateException is caught.
        try
        {
            GCMRegistrar.unregister(context);

            GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
        }
        catch (IllegalStateException e)
        {
            IndeedLogger.error("Indeed/GCMManager", "GCM isn't setup correctly?", e);
        }
    }

    /**
     * An empty string is saved to mark the app as unregistered.
     */
    public static void saveRegistrationId(String registrationId, Context context)
    {
        final SharedPreferences prefs = context.getSharedPreferences("com.obmebex.android.jobsearch.GCM", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registrationId", registrationId);
        editor.commit();
    }

    /**
     * Sends the current registration ID to the server via an HTTP request,
     * in order to keep the server up to date
     */
    public static void sendRegIdToIndeed(Context context)
    {
        // NOTE: regIds only get sent once the device has been registered with the server.

        if (isDeviceRegisteredWithIndeed(context))
        {
            // This reads the ID from GCMRegistrar, not the "registrationId" preference written by
            // saveRegistrationId.
            final String regId = getRegistrationId(context);

            // Before proceeding, ensure that we have a regID
            if (!TextUtils.isEmpty(regId))
            {
                // Build the payload
                final StringEntity params;
                // Every failure path sets regIdUpdateFailed, which didLastRegIdUpdateFail exposes
                // so callers can retry.
                try
                {
                    final JSONObject payload = new JSONObject();
                    final String deviceId = AppUtils.getDeviceId(context);
                    payload.put("device_id", deviceId);
                    payload.put("reg_id", regId);
                    // The payload version 0 matches the "v" header below.
                    payload.put("v", 0);
                    params = new StringEntity(payload.toString());
                }
                catch (JSONException e)
                {
                    IndeedLogger.error("Indeed/GCMManager", "Unable to create message payload", e);
                    markRegIdUpdateAsFailed(context);
                    return;
                }
                catch (UnsupportedEncodingException e)
                {
                    IndeedLogger.error("Indeed/GCMManager", "Unable to create message payload", e);
                    markRegIdUpdateAsFailed(context);
                    return;
                }

                // Build the HTTP request
                final HttpPost request = new HttpPost(new ServerConfig(context).routedUrl("https://api.jobsite.example/rpc/android/update"));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                request.setHeader("v", "0");
                request.setEntity(params);

                // Execute the request
                final HttpClient client = new DefaultHttpClient();
                // This network call runs on the calling thread, so callers must not invoke it from
                // the main thread.
                try
                {
                    final HttpResponse response = client.execute(request);
                    final Header regIdUpdatedHeader = response.getFirstHeader("Registration-ID-Updated");

                    // Inspect the response for the header confirming the update
                    if (regIdUpdatedHeader != null && "1".equals(regIdUpdatedHeader.getValue()))
                    {
                        markRegIdUpdateAsSucceeded(context);
                    }
                    else
                    {
                        markRegIdUpdateAsFailed(context);
                    }
                }
                catch (IOException e)
                {
                    IndeedLogger.error("Indeed/GCMManager", "Failed to send updated regId to Indeed", e);
                    markRegIdUpdateAsFailed(context);
                }
                finally
                {
                    client.getConnectionManager().shutdown();
                }
            }
        }
    }

    /**
     * Returns true if the last request to update the server's GCM regId failed
     */
    public static boolean didLastRegIdUpdateFail(Context context)
    {
        final SharedPreferences prefs = context.getSharedPreferences("com.obmebex.android.jobsearch.GCM", Context.MODE_PRIVATE);
        return prefs.getBoolean("regIdUpdateFailed", false);
    }

    private static void markRegIdUpdateAsFailed(Context context)
    {
        editRegIdUpdateFailedPref(context, true);
    }

    private static void markRegIdUpdateAsSucceeded(Context context)
    {
        editRegIdUpdateFailedPref(context, false);
    }

    private static void editRegIdUpdateFailedPref(Context context, boolean failed)
    {
        final SharedPreferences prefs = context.getSharedPreferences("com.obmebex.android.jobsearch.GCM", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("regIdUpdateFailed", failed);
        editor.commit();
    }
}
