/*
 * Runs a file pick from Google Drive as a chain of steps. It checks Play services, lets the user
 * choose a Google account and gets a read-only Drive OAuth token for that account. It then
 * connects a GoogleApiClient for the account and opens Drive's file picker. Finally it reads the
 * chosen file's metadata and, once OauthEncryptionTask has had the token encrypted by the server,
 * passes both to the web page. The steps are linked by activity results and asynchronous
 * callbacks, so the activity must route promptAccount's result to processAccountSelected and the
 * picker's result to sendDataToWebapp(Intent). The token and the current client are fields shared
 * across these steps.
 */
package com.obmebex.android.jobsearch.thirdparty.upload;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.obmebex.android.jobsearch.HomepagePrefs;
import com.obmebex.android.jobsearch.IndeedLogger;
import com.obmebex.android.jobsearch.MainActivity;
import com.obmebex.android.jobsearch.R;
import com.obmebex.android.jobsearch.ServerConfig;
import com.obmebex.android.jobsearch.resume.upload.ResumeConstants;
import com.obmebex.android.jobsearch.webview.IndeedWebView;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveManager extends ThirdPartyUploadManager {
    /**
     * Holds the code from the last detectGooglePlayServices call and stays null until that call.
     * With null, the prompt does nothing and the availability check reports false.
     */
    private Integer googlePlayServicesState = null;
    private final HomepagePrefs homepagePrefs;
    /**
     * Holds the plain OAuth token from the account step. sendDataToWebapp(Intent) reads it later
     * when it starts the encryption task, so it always belongs to the most recently authorised
     * account.
     */
    private String googleAuthToken;
    /**
     * Stays null until startGoogleDriveConnection builds it. connect, openFilePicker and every
     * Drive call use whichever client is current.
     */
    GoogleApiClient googleApiClient;

    public GoogleDriveManager(MainActivity activity, IndeedWebView indeedWebView, HomepagePrefs homepagePrefs) {
        super(activity, indeedWebView);
        this.homepagePrefs = homepagePrefs;
    }

    public void detectGooglePlayServices(Context context) {
        // This only caches the state and shows nothing; promptUserForGooglePlayServices is the
        // step that tells the user.
        googlePlayServicesState = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }
    public void promptUserForGooglePlayServices(Activity activity) {
        // nothing to prompt for until detectGooglePlayServices has set the state
        if (googlePlayServicesState == null) {
            return;
        }
        // The switch only logs. SUCCESS and any other code pass through without a log line.
        switch (googlePlayServicesState) {
            case ConnectionResult.SERVICE_MISSING:
                IndeedLogger.debug("Indeed/GoogleDriveManager", "Google Play services is not installed");
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                IndeedLogger.debug("Indeed/GoogleDriveManager", "Google Play services needs to be updated");
                break;
            case ConnectionResult.SERVICE_DISABLED:
                IndeedLogger.debug("Indeed/GoogleDriveManager", "Google Play services is disabled");
                break;
            case ConnectionResult.SERVICE_INVALID:
                IndeedLogger.debug("Indeed/GoogleDriveManager", "Google Play services is invalid (not authentic)");
        }
        // Show an error dialog with the appropriate action to correct the above issue;
        // nothing is shown when the state is ConnectionResult.SUCCESS
        if (googlePlayServicesState != null && googlePlayServicesState != ConnectionResult.SUCCESS) {
            // Request code 7 sends the outcome of the dialog's repair action back to the activity.
            GooglePlayServicesUtil.getErrorDialog(googlePlayServicesState,
                    activity, 7).show();
        }
    }
    public boolean isGooglePlayServicesAvailable() {
        // This also returns false when detection has not run yet.
        return (googlePlayServicesState != null && googlePlayServicesState == ConnectionResult.SUCCESS);
    }
    /**
     * Connect to the Google API Client, unless it is already connecting or connected.
     */
    public void connect() {
        // The guard keeps a second connect from being issued while one is in progress or already
        // done. The client must already have been built by startGoogleDriveConnection.
        if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }
    public void promptAccount() {
        MainActivity activity = activityRef.get();
        if (activity != null) {
            // The account type limits the list to Google accounts. The chosen name returns to the
            // activity under request code 6 and must then reach processAccountSelected.
            Intent accountPicker = AccountPicker.newChooseAccountIntent(null,
                    null, new String[] {"com.google"},
                    false, null, null, null, null);
            activity.startActivityForResult(accountPicker, 6);
        }
    }
    public void processAccountSelected(final String authName) {
        final MainActivity activity = activityRef.get();
        if (activity != null) {
            Account validAccount = null;
            AccountManager accountManager = AccountManager.get(activity);
            Account[] googleAccounts = accountManager.getAccountsByType("com.google");
            // The name must match exactly. When several accounts match, the last one wins; when
            // none matches, the method ends without any message.
            for (Account account : googleAccounts) {
                if (authName.equals(account.name)) {
                    validAccount = account;
                }
            }
            if (validAccount != null) {
                // We may need to request access to a Google account for the first use of the account.
                final String accountName = validAccount.name;
                // An empty account name also ends the flow here.
                if (accountName.length() > 0) {
                    AccountManagerCallback<Bundle> accountCallback = new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> bundleAccountManagerFuture) {
                            try {
                                // getResult throws when the user declines access or the request
                                // fails. A cancellation is only logged, while any other failure
                                // also shows the error dialog.
                                Bundle bundle = bundleAccountManagerFuture.getResult();
                                googleAuthToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                                // Check that the user has Google Play Services
                                int availabilityCheckResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
                                // Play services is checked again here instead of relying on the
                                // cached state. Only SUCCESS continues to the connection, and a
                                // code the user cannot recover from ends the flow silently.
                                if (availabilityCheckResult == ConnectionResult.SUCCESS) {
                                    startGoogleDriveConnection(accountName);
                                } else if (GooglePlayServicesUtil.isUserRecoverableError(availabilityCheckResult)) {
                                    GooglePlayServicesUtil.getErrorDialog(availabilityCheckResult,
                                            activity, 6).show();
                                }
                            } catch (OperationCanceledException e) {
                                IndeedLogger.debug("Indeed/GoogleDriveManager", "Operation was canceled", e);
                            } catch (Exception e) {
                                IndeedLogger.warn("Indeed/GoogleDriveManager", "Exception was thrown", e);
                                showErrorMessage();
                            }

                        }
                    };
                    // The scope requests a read-only Drive token. Passing the activity lets the
                    // account manager show its own consent screen when access has not yet been
                    // granted. With a null handler, the callback runs on the main thread.
                    accountManager.getAuthToken(validAccount, "oauth2:https://www.googleapis.com/auth/drive.readonly", null,
                            activity, accountCallback, null);
                }
            }
        }
    }
    private void startGoogleDriveConnection(String authName) {
        MainActivity activity = activityRef.get();
        // Instantiate the Google API Client
        GoogleClientApiConnectionListener connectionListener = new GoogleClientApiConnectionListener(this);
        // the client of an account picked before is let go for the new one
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        // The same listener handles both success and failure; a successful connection calls back
        // into openFilePicker.
        googleApiClient = new GoogleApiClient.Builder(activity)
                .setAccountName(authName)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(connectionListener)
                .addOnConnectionFailedListener(connectionListener)
                .build();
        // Connect to the Google API Client
        connect();
    }
    /**
     * Opens up the file picker from the Google Drive via {@link com.google.android.gms.drive.DriveApi}
     */
    public void openFilePicker() {
        MainActivity activity = activityRef.get();
        // The picker lists only the allowed MIME types and needs the connected client. Its result
        // returns to the activity under request code 5.
        IntentSender i = Drive.DriveApi.newOpenFileActivityBuilder()
                .setMimeType(ResumeConstants.ALLOWED_MIME_TYPES)
                .build(googleApiClient);
        try {
            activity.startIntentSenderForResult(i, 5, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            IndeedLogger.warn("Indeed/GoogleDriveManager", "Unable to send intent", e);
        }
    }
    public void sendDataToWebapp(Intent data) {
        // The picker's result carries the chosen DriveId under this extra. Only its resource id is
        // used below, to fetch a DriveId again through the client.
        DriveId driveId = data.getParcelableExtra("response_drive_id");
        // Retrieve metadata (ie. information about the file)
        ResultCallback<DriveResource.MetadataResult> metadataCallback = new ResultCallback<DriveResource.MetadataResult>() {
            @Override
            public void onResult(DriveResource.MetadataResult result) {
                // A failed step shows the generic error dialog and ends the chain, so the web page
                // callback is not called.
                if (!result.getStatus().isSuccess()) {
                    IndeedLogger.error("Indeed/GoogleDriveManager", "Could not get Drive file metadata");
                    showErrorMessage();
                } else {
                    Metadata metadata = result.getMetadata();
                    try {
                        // the apply server, or the debug API_SERVER setting when set
                        URL url = new URL(new ServerConfig(activityRef.get()).routedUrl("https://apply.example"));
                        // The task posts the token to the server taken from this URL. On success
                        // it calls sendDataWithEncryptedToken on the main thread with this same
                        // metadata.
                        new OauthEncryptionTask(GoogleDriveManager.this, metadata, googleAuthToken).execute(url);
                    } catch (MalformedURLException e) {
                        IndeedLogger.error("Indeed/GoogleDriveManager", e.toString(), e);
                    }
                }
            }
        };
        // Retrieve the DriveId then proceed to retrieve the metadata
        ResultCallback<DriveApi.DriveIdResult> idCallback = new ResultCallback<DriveApi.DriveIdResult>() {
            @Override
            public void onResult(DriveApi.DriveIdResult result) {
                if (!result.getStatus().isSuccess()) {
                    IndeedLogger.error("Indeed/GoogleDriveManager", "Google DriveId could not be retrieved");
                    showErrorMessage();
                } else {
                    // The callbacks are declared innermost first so that each can refer to the
                    // next. They actually run in the order fetchDriveId, then getMetadata, then
                    // the encryption task.
                    DriveFile file = Drive.DriveApi.getFile(googleApiClient, result.getDriveId());
                    file.getMetadata(googleApiClient).setResultCallback(metadataCallback);
                }
            }
        };
        // Retrieve the DriveId for the resource chosen
        Drive.DriveApi.fetchDriveId(googleApiClient, driveId.getResourceId())
                .setResultCallback(idCallback);
    }

    /**
     * Returns the file's metadata together with the encrypted OAuth token to the web app.
     */
    public void sendDataWithEncryptedToken(Metadata metadata, String encryptedToken) {
        JSONObject jsonObject = new JSONObject();
        try {
            // These six keys are what the web page callback receives. JSONObject.put removes a key
            // when given a null value, so a missing title or link just leaves that key out.
            jsonObject.put("driveID", metadata.getDriveId().getResourceId());
            jsonObject.put("bytes", metadata.getFileSize());
            jsonObject.put("name", metadata.getTitle());
            jsonObject.put("link", metadata.getWebContentLink());
            jsonObject.put("mimeType", metadata.getMimeType());
            jsonObject.put("token", encryptedToken);
            // Because sending happens inside the try, a JSON failure shows the error dialog and no
            // partial object is sent.
            sendDataToWebapp(jsonObject);
        } catch (JSONException e) {
            IndeedLogger.error("Indeed/GoogleDriveManager", "Could not prepare JSON for return to INDAPPW", e);
            showErrorMessage();
        }
    }
    public void showErrorMessage() {
        MainActivity activity = activityRef.get();
        if (activity != null) {
            // This is the shared failure path for the Drive steps and for the encryption task. It
            // does nothing once the activity has been collected.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.file_could_not_be_opened)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(true).show();
        }
    }
}
