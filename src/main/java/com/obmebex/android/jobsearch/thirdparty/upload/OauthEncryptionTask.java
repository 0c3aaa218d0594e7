/*
 * Exchanges the Drive OAuth token for an encrypted one by posting it to the server off the main
 * thread, then hands the outcome back to the GoogleDriveManager. doInBackground returns the HTTP
 * status code, or -1 when the request, the body read or the JSON parse fails. The encrypted token
 * travels to onPostExecute through a field. onPostExecute then either sends the token with the
 * file metadata to the web page or shows the error dialog.
 */
package com.obmebex.android.jobsearch.thirdparty.upload;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.drive.Metadata;
import com.obmebex.android.jobsearch.IndeedLogger;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OauthEncryptionTask extends AsyncTask<URL, Void, Integer> {
    private final GoogleDriveManager googleDriveManager;
    private final Metadata metadata;
    private final String token;
    /**
     * readResponse writes this on the background thread and onPostExecute reads it on the main
     * thread. AsyncTask makes values set in doInBackground visible in onPostExecute.
     */
    private String encryptedToken;
    public OauthEncryptionTask(GoogleDriveManager googleDriveManager, Metadata metadata, String token) {
        this.googleDriveManager = googleDriveManager;
        this.metadata = metadata;
        this.token = token;
    }
    @Override
    protected Integer doInBackground(URL... params) {
        HttpClient httpClient = new DefaultHttpClient();
        try {
            URL url = params[0];
            Uri.Builder builder = new Uri.Builder();
            // Only the scheme and the authority (host and port) of the given URL are kept; its
            // path and query are replaced by this fixed path.
            String newUrl = builder.scheme(url.getProtocol())
                    .encodedAuthority(url.getAuthority())
                    .path("indeedapply/tokenencryption")
                    .toString();
            HttpPost httpPost = new HttpPost(newUrl);
            List<NameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("gdriveToken", token));
            // The token is sent as a single form field, URL-encoded as UTF-8.
            UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(pairs, "UTF-8");
            encodedFormEntity.setContentEncoding("UTF-8");
            httpPost.setEntity(encodedFormEntity);
            HttpResponse responsePost = httpClient.execute(httpPost);
            return readResponse(responsePost.getEntity(), responsePost.getStatusLine().getStatusCode());
        } catch (IOException e) {
            IndeedLogger.error("OauthEncryptionTask", e.toString(), e);
        } finally {
            // This runs after both success and failure and releases the client's connections.
            httpClient.getConnectionManager().shutdown();
        }
        // This is reached only after an IOException and tells onPostExecute the exchange failed.
        return -1;
    }
    /**
     * A body holding a token field with status 200 returns 200 and stores the token. A body that
     * is not JSON, or has no token key, returns -1 whatever the status was.
     */
    private int readResponse(HttpEntity res, int code) {
        try {
            String content = EntityUtils.toString(res); // Get content from response
            JSONObject jsonObject = new JSONObject(content);
            encryptedToken = jsonObject.getString("token");
        } catch (IOException e) {
            IndeedLogger.error("OauthEncryptionTask", e.toString(), e);
            code = -1;
        } catch (JSONException e) {
            IndeedLogger.error("OauthEncryptionTask", e.toString(), e);
            code = -1;
        }
        return code;
    }
    @Override
    protected void onPostExecute(Integer result) {
        // without an encrypted token (-1) the file is not handed to the web app
        if (result == -1) {
            googleDriveManager.showErrorMessage();
        } else {
            googleDriveManager.sendDataWithEncryptedToken(metadata, encryptedToken);
        }
        IndeedLogger.debug("OauthEncryptionTask", "Result: " + result);
    }
}
