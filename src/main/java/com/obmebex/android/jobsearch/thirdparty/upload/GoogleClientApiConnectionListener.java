/*
 * Receives the connection callbacks of a GoogleDriveManager's API client. A successful connection
 * opens the manager's Drive file picker. A suspension shows a Play services error dialog, but only
 * for lost network or a disconnected service. A failed connection either starts the library's own
 * resolution flow or shows the error dialog for its code. Every dialog needs the manager's
 * activity, which it holds weakly.
 */
package com.obmebex.android.jobsearch.thirdparty.upload;

import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.obmebex.android.jobsearch.IndeedLogger;
import com.obmebex.android.jobsearch.MainActivity;

public class GoogleClientApiConnectionListener implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private final GoogleDriveManager googleDriveManager;
    public GoogleClientApiConnectionListener(GoogleDriveManager googleDriveManager) {
        this.googleDriveManager = googleDriveManager;
    }

    @Override
    public void onConnected(Bundle bundle) {
        googleDriveManager.openFilePicker();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A collected activity means no dialog is shown and the event is dropped silently.
        MainActivity activity = googleDriveManager.activityRef.get();
        if (activity != null) {
            // Suspension causes other than these two show nothing.
            if (cause == CAUSE_NETWORK_LOST) {
                GooglePlayServicesUtil.getErrorDialog(
                        ConnectionResult.NETWORK_ERROR, activity, 0)
                        .show();
            } else if (cause == CAUSE_SERVICE_DISCONNECTED) {
                GooglePlayServicesUtil.getErrorDialog(
                        ConnectionResult.INTERRUPTED, activity, 0)
                        .show();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        MainActivity activity = googleDriveManager.activityRef.get();
        if (activity != null) {
            if (connectionResult.hasResolution()) {
                try {
                    // The outcome of the resolution comes back to the activity's onActivityResult
                    // under request code 4.
                    connectionResult.startResolutionForResult(activity, 4);
                } catch (IntentSender.SendIntentException e) {
                    IndeedLogger.error("Indeed/GoogleClientApiConnectionListener", "Google Drive connection failure could not be resolved", e);
                }
            } else {
                // Without a resolution, the library's dialog for the raw error code is the only
                // feedback the user gets.
                GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), activity, 0).show();
            }
        }
    }
}
