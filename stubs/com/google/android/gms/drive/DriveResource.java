// Stand-in for the Google Drive Android API (com.google.android.gms:play-services-drive; not served by
// Maven Central, and Google has shut the service down). Its files live in StandInDrive
// (stubs/com/obmebex/standin/drive); only the members the app calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DriveResource {
    interface MetadataResult extends Result {
        Metadata getMetadata();
    }

    PendingResult<MetadataResult> getMetadata(GoogleApiClient client);
}
