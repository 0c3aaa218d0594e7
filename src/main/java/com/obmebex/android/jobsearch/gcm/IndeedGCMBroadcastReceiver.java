/*
 * Points the GCM library's broadcast receiver at IndeedGCMIntentService, so incoming GCM intents
 * are handled by that service.
 */
package com.obmebex.android.jobsearch.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class IndeedGCMBroadcastReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return IndeedGCMIntentService.class.getName();
    }
}
