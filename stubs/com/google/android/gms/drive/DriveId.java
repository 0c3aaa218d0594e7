// Stand-in for the Google Drive Android API (com.google.android.gms:play-services-drive; not served by
// Maven Central, and Google has shut the service down). Its files live in StandInDrive
// (stubs/com/obmebex/standin/drive); only the members the app calls.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public final class DriveId implements Parcelable {
    private final String resourceId;

    public DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override public DriveId createFromParcel(Parcel in) { return new DriveId(in.readString()); }
        @Override public DriveId[] newArray(int size) { return new DriveId[size]; }
    };
}
