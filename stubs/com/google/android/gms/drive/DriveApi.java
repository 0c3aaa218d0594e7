// Stand-in for the Google Drive Android API (com.google.android.gms:play-services-drive; not served by
// Maven Central, and Google has shut the service down). Its files live in StandInDrive
// (stubs/com/obmebex/standin/drive); only the members the app calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.obmebex.standin.drive.StandInDrive;

public class DriveApi {
    public interface DriveIdResult extends Result {
        DriveId getDriveId();
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return new DriveFile(id);
    }

    /** The DriveId of the file [resourceId]; a failed result when the drive has no such file. */
    public PendingResult<DriveIdResult> fetchDriveId(GoogleApiClient client, String resourceId) {
        final Status status = StandInDrive.find(resourceId) != null ? Status.RESULT_SUCCESS : new Status(1502, "No such file");
        final DriveId id = new DriveId(resourceId);
        // The result is complete at once, unlike the Drive API, whose results came later from the
        // service.
        return PendingResults.immediatePendingResult(new DriveIdResult() {
            @Override public Status getStatus() { return status; }
            @Override public DriveId getDriveId() { return id; }
        });
    }
}
