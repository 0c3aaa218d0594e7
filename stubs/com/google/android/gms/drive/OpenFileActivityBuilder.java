// Stand-in for the Google Drive Android API (com.google.android.gms:play-services-drive; not served by
// Maven Central, and Google has shut the service down). Its files live in StandInDrive
// (stubs/com/obmebex/standin/drive); only the members the app calls.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import com.google.android.gms.common.api.GoogleApiClient;

/** The Drive file picker: answers with the picked file's DriveId in the extra "response_drive_id". */
public class OpenFileActivityBuilder {
    public static final String ACTION_OPEN_FILE = "com.google.android.gms.drive.action.OPEN_FILE";
    public static final String EXTRA_MIME_TYPES = "mimeTypes";
    private String[] mimeTypes = new String[0];

    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_OPEN_FILE).setPackage("com.google.android.gms").putExtra(EXTRA_MIME_TYPES, mimeTypes);
        return PendingIntent.getActivity(client.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}
