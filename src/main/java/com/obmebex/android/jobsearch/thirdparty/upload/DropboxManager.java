/*
 * Lets the user pick a file with the Dropbox Chooser and passes its size, name and link to the web
 * page as JSON through the base class's JavaScript callback. openFilePicker starts the chooser,
 * and the Intent that the activity receives as the result must then be handed to
 * sendDataToWebapp(Intent).
 */
package com.obmebex.android.jobsearch.thirdparty.upload;

import android.content.Intent;

import com.dropbox.chooser.android.DbxChooser;
import com.obmebex.android.jobsearch.IndeedLogger;
import com.obmebex.android.jobsearch.MainActivity;
import com.obmebex.android.jobsearch.webview.IndeedWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxManager extends ThirdPartyUploadManager {
    private final DbxChooser dropboxChooser;

    public DropboxManager(MainActivity activity, IndeedWebView indeedWebView) {
        super(activity, indeedWebView);
        this.dropboxChooser = new DbxChooser("YOUR_DROPBOX_APP_KEY");
    }
    public void openFilePicker() {
        MainActivity activity = activityRef.get();
        // DIRECT_LINK asks the chooser for a link to the file content rather than a preview page.
        // The result returns to the activity's onActivityResult under request code 3.
        dropboxChooser.forResultType(DbxChooser.ResultType.DIRECT_LINK)
                .launch(activity, 3);
    }
    public void sendDataToWebapp(Intent data) {
        // Result reads the chosen file's fields straight from the returned Intent, so this must be
        // given the chooser's result data.
        DbxChooser.Result result = new DbxChooser.Result(data);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bytes", result.getSize());
            jsonObject.put("name", result.getName());
            jsonObject.put("link", result.getLink().toString());
        } catch (JSONException e) {
            IndeedLogger.warn("Indeed/DropboxManager", "Exception was thrown", e);
        }
        sendDataToWebapp(jsonObject);
    }
}
