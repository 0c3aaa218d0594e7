// Stand-in for the Dropbox Chooser Android SDK (shipped as a zip library project, not served by Maven):
// launch() starts a file picker for a result, naming the kind of link wanted, and Result reads the picked
// file's link (the answer's data), name and size.
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class DbxChooser {
    public enum ResultType { DIRECT_LINK }

    public static final String ACTION_PICK_FILE = "com.obmebex.standin.dropbox.PICK_FILE";
    public static final String EXTRA_LINK_KIND = "linkKind";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_SIZE = "size";

    private ResultType resultType = ResultType.DIRECT_LINK;

    /**
     * The app key is ignored in this stub. The Dropbox Chooser uses it to identify the app to
     * Dropbox.
     */
    public DbxChooser(String appKey) {}

    public DbxChooser forResultType(ResultType resultType) {
        this.resultType = resultType;
        return this;
    }

    public void launch(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(ACTION_PICK_FILE).putExtra(EXTRA_LINK_KIND, resultType.name()), requestCode);
    }

    /** The picked file, as the picker's answer carries it. */
    public static class Result {
        private final Intent answer;

        public Result(Intent answer) {
            this.answer = answer;
        }

        public Uri getLink() {
            return answer.getData();
        }

        public String getName() {
            return answer.getStringExtra(EXTRA_NAME);
        }

        public long getSize() {
            return answer.getLongExtra(EXTRA_SIZE, -1L);
        }
    }
}
