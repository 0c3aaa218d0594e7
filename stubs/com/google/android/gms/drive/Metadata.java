// Stand-in for the Google Drive Android API (com.google.android.gms:play-services-drive; not served by
// Maven Central, and Google has shut the service down). Its files live in StandInDrive
// (stubs/com/obmebex/standin/drive); only the members the app calls.
package com.google.android.gms.drive;

public final class Metadata {
    private final DriveId driveId;
    private final String title;
    private final String mimeType;
    private final long fileSize;
    private final String webContentLink;

    public Metadata(DriveId driveId, String title, String mimeType, long fileSize, String webContentLink) {
        this.driveId = driveId;
        this.title = title;
        this.mimeType = mimeType;
        this.fileSize = fileSize;
        this.webContentLink = webContentLink;
    }

    public DriveId getDriveId() { return driveId; }
    public String getTitle() { return title; }
    public String getMimeType() { return mimeType; }
    public long getFileSize() { return fileSize; }
    public String getWebContentLink() { return webContentLink; }
}
