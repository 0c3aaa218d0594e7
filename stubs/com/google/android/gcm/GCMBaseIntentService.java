// Small working replacement for the old GCM client library (gcm.jar): the app's push services' base, which
// keeps or drops the id of a registration broadcast and passes each push message on.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String senderId) {
        super("push service for " + senderId);
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    /**
     * onError is never called in this stub. gcm.jar called it when registration failed.
     */
    @Override
    public final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String newId = intent.getStringExtra(GCMRegistrar.EXTRA_NEW_ID);
        if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (newId != null) {
            GCMRegistrar.setRegistrationId(context, newId);
            onRegistered(context, newId);
        } else if (intent.getBooleanExtra(GCMRegistrar.EXTRA_DROPPED, false)) {
            String oldId = GCMRegistrar.getRegistrationId(context);
            GCMRegistrar.setRegistrationId(context, "");
            onUnregistered(context, oldId);
        }
    }
}
