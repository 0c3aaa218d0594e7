// Small working replacement for the old GCM client library (gcm.jar): the push receiver's base, which starts
// the app's push service named by the subclass with each broadcast.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        context.startService(intent.setClassName(context, getGCMIntentServiceClassName(context)));
    }

    /**
     * Abstract in this stub. gcm.jar defaulted to the app package's GCMIntentService.
     */
    protected abstract String getGCMIntentServiceClassName(Context context);
}
