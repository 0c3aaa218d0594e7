// Stand-in for the Dropbox Chooser Android SDK (com.dropbox.chooser.android; shipped as a zip library
// project, not served by Maven): launch() asks the Dropbox app to pick a file (its chooser intent with the
// app key and the kind of link wanted; the Dropbox page on the store when the app is absent), and Result
// reads the picked file (link, name, size) from the app's answer.
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

public class DbxChooser {
    public enum ResultType { PREVIEW_LINK, DIRECT_LINK, FILE_CONTENT }

    public static final String ACTION_CHOOSER = "com.dropbox.android.intent.action.DBXC_CHOOSER";
    public static final String EXTRA_APP_KEY = "EXTRA_APP_KEY";
    public static final String EXTRA_RESULT_TYPE = "EXTRA_RESULT_TYPE";
    /** The answer: one Bundle per picked file, with "uri" (Uri), "name" (String) and "bytes" (long). */
    public static final String EXTRA_CHOOSER_RESULTS = "EXTRA_CHOOSER_RESULTS";

    private final String appKey;
    private ResultType resultType = ResultType.PREVIEW_LINK;

    public DbxChooser(String appKey) {
        this.appKey = appKey;
    }

    public DbxChooser forResultType(ResultType resultType) {
        this.resultType = resultType;
        return this;
    }

    public void launch(Activity activity, int requestCode) {
        Intent intent = new Intent(ACTION_CHOOSER).setPackage("com.dropbox.android")
                .putExtra(EXTRA_APP_KEY, appKey).putExtra(EXTRA_RESULT_TYPE, resultType.name());
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dropbox.android")));
        }
    }

    /** The first file of the Dropbox app's answer. */
    public static class Result {
        private final Bundle file;

        public Result(Intent intent) {
            Parcelable[] files = intent.getParcelableArrayExtra(EXTRA_CHOOSER_RESULTS);
            file = files != null && files.length > 0 ? (Bundle) files[0] : new Bundle();
        }

        public Uri getLink() {
            return file.getParcelable("uri");
        }

        public String getName() {
            return file.getString("name");
        }

        public long getSize() {
            return file.getLong("bytes", -1L);
        }
    }
}
