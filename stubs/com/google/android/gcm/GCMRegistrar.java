// Small working replacement for the old GCM client library (gcm.jar, not served) and the GCM service (shut
// down): register() makes a registration id on this machine and broadcasts it to the app's push receiver,
// which hands it to the app's push service; the id is kept in the stand-in's own prefs.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
    // The actions the app's manifest declares for its push receiver.
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_NEW_ID = "standin_push_id";
    static final String EXTRA_DROPPED = "standin_push_dropped";
    private static final String PREFS = "standin_push";
    private static final String ID = "id";

    private GCMRegistrar() {}

    /** Every device this stand-in runs on can take push messages. */
    public static void checkDevice(Context context) {}

    /** Throws IllegalStateException when no receiver of the app takes the push broadcasts. */
    public static void checkManifest(Context context) {
        // Only receivers are checked here. gcm.jar also required the app's C2D_MESSAGE permission
        // in the manifest.
        for (String action : new String[] {ACTION_REGISTRATION, ACTION_RECEIVE}) {
            if (context.getPackageManager().queryBroadcastReceivers(broadcast(context, new Intent(action)), 0).isEmpty()) {
                throw new IllegalStateException("push stand-in: the manifest has no receiver for " + action);
            }
        }
    }

    /** A new id reaches the app's push service as a registration broadcast. */
    public static void register(Context context, String... senderIds) {
        // The sender ids are ignored in this stub. The GCM library registered the app with them.
        context.sendBroadcast(broadcast(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_NEW_ID, UUID.randomUUID().toString())));
    }

    /** The app's push service hears that its id was dropped. */
    public static void unregister(Context context) {
        context.sendBroadcast(broadcast(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_DROPPED, true)));
    }

    /** The kept id, "" when there is none. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(ID, "");
    }

    static void setRegistrationId(Context context, String id) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(ID, id).commit();
    }

    private static Intent broadcast(Context context, Intent intent) {
        return intent.setPackage(context.getPackageName()).addCategory(context.getPackageName());
    }
}
