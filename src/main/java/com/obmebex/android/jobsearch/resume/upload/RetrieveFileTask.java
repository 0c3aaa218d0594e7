/*
 * Downloads a file in the background and saves it in the app sandbox for the upload activity.
 * doInBackground GETs the first URL with the given cookies and settles on a filename: the one
 * passed in, or else the filename parameter of the Content-Disposition header. It then creates a
 * blank sandbox file, writes the body into it, and returns the HTTP status, or -1 on failure.
 * onPostExecute runs on the UI thread and hands the filename to the activity only for status 200.
 * The filename field is shared: doInBackground may set it and onPostExecute reads it.
 */
package com.obmebex.android.jobsearch.resume.upload;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.obmebex.android.jobsearch.IndeedLogger;
import com.obmebex.android.jobsearch.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class RetrieveFileTask extends AsyncTask<URL, Void, Integer> {

    private final String cookieString;
    private final ResumeUploadActivity uploadActivity;
    /**
     * Not final because doInBackground fills it in when it was passed empty.
     */
    private String filename;

    public RetrieveFileTask(ResumeUploadActivity uploadActivity, String cookieString, String filename) {
        this.uploadActivity = uploadActivity;
        this.cookieString = cookieString;
        this.filename = filename;
    }

    @Override
    protected Integer doInBackground(URL... params) {
        int returnCode;

        final HttpClient httpclient = new DefaultHttpClient();
        try {
            // Only the first URL is used; any further ones are ignored.
            final URL url = params[0];
            final HttpGet httpGet = new HttpGet(url.toURI());
            httpGet.addHeader("Cookie", cookieString);

            final HttpResponse responseGet = httpclient.execute(httpGet);

            final File resumeFile;
            // use the passed-in filename, otherwise take it from the Content-Disposition header
            if (TextUtils.isEmpty(filename)) {
                Header header = responseGet.getFirstHeader("Content-Disposition");
                // the name is the header's filename parameter; an answer without one is no file
                HeaderElement[] elements = header == null ? new HeaderElement[0] : header.getElements();
                NameValuePair name = elements.length == 0 ? null : elements[0].getParameterByName("filename");
                if (name == null) {
                    throw new IOException("no file name in the answer");
                }
                // keep only the final name component so the file stays in the sandbox folder
                filename = new File(name.getValue()).getName();
            }
            resumeFile = AppUtils.createBlankFileInSandbox(uploadActivity, filename);

            // The body is written whatever the status, e.g. a 404 page still lands in the file,
            // but the result 404 then makes onPostExecute pass back null.
            returnCode = fileWrite(resumeFile, responseGet.getEntity(), responseGet.getStatusLine().getStatusCode());

        } catch (MalformedURLException e) {
            IndeedLogger.error("Indeed/RetrieveFileTask", e.toString(), e);
            returnCode = -1;
        } catch (URISyntaxException e) {
            IndeedLogger.error("Indeed/RetrieveFileTask", "Bad Uri", e);
            returnCode = -1;
        } catch (IOException e) {
            IndeedLogger.error("Indeed/RetrieveFileTask", e.toString(), e);
            returnCode = -1;
        } finally {
            // Runs on success and on every caught error, after the body has already been read into
            // the file.
            httpclient.getConnectionManager().shutdown();
        }

        return returnCode;
    }

    /**
     * Returns the status it was given unchanged, or -1 if opening or writing the file throws.
     */
    private int fileWrite(File resumeFile, HttpEntity httpEntity, int returnCode) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(resumeFile)) {
            // BufferedHttpEntity loads a streamed body fully into memory, so writeTo can copy it
            // out in one pass.
            BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(httpEntity);
            bufferedHttpEntity.writeTo(fileOutputStream);
            while (bufferedHttpEntity.isStreaming()) {
                //loads more content in while not complete
                bufferedHttpEntity.writeTo(fileOutputStream);
            }
        } catch (IOException e) {
            IndeedLogger.error("Indeed/RetrieveFileTask", e.toString(), e);
            returnCode = -1;
        }
        return returnCode;
    }

    @Override
    protected void onPostExecute(Integer result) {
        IndeedLogger.debug("Indeed/RetrieveFileTask", "retrieve done with result " + result);
        // only a complete download (HTTP 200, written) is handed back; anything else cancels
        uploadActivity.returnResult(result == 200 ? filename : null);
    }
}
