// Stand-in for the Google Drive Android API (com.google.android.gms:play-services-drive; not served by
// Maven Central, and Google has shut the service down). Its files live in StandInDrive
// (stubs/com/obmebex/standin/drive); only the members the app calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.obmebex.standin.drive.StandInDrive;

public final class DriveFile implements DriveResource {
    private final DriveId id;

    DriveFile(DriveId id) {
        this.id = id;
    }

    /** The file's metadata as the drive keeps it; a failed result when it is gone. */
    @Override
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        final Metadata metadata = StandInDrive.find(id.getResourceId());
        final Status status = metadata != null ? Status.RESULT_SUCCESS : new Status(1502, "No such file");
        // The client is ignored, and the metadata is read straight from StandInDrive.
        return PendingResults.immediatePendingResult(new MetadataResult() {
            @Override public Status getStatus() { return status; }
            @Override public Metadata getMetadata() { return metadata; }
        });
    }
}
