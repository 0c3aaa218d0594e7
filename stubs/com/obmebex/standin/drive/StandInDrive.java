// Stand-in for the Google Drive service behind the Drive Android API stand-in
// (stubs/com/google/android/gms/drive): the user's files, by resource id, with their metadata.
package com.obmebex.standin.drive;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInDrive {
    private static final ConcurrentHashMap<String, Metadata> FILES = new ConcurrentHashMap<>();

    /** Keeps a file in the drive. */
    public static void add(String resourceId, String title, String mimeType, long size, String webContentLink) {
        FILES.put(resourceId, new Metadata(new DriveId(resourceId), title, mimeType, size, webContentLink));
    }

    public static Metadata find(String resourceId) {
        return resourceId == null ? null : FILES.get(resourceId);
    }

    private StandInDrive() {
    }
}
