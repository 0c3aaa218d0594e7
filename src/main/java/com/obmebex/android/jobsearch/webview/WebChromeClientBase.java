package com.obmebex.android.jobsearch.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.obmebex.android.jobsearch.IndeedLogger;
import com.obmebex.android.jobsearch.R;
import com.obmebex.android.jobsearch.log.RpcLogMessage;
import com.obmebex.android.jobsearch.resume.upload.ResumeConstants;
import com.obmebex.android.jobsearch.resumepreview.ResumePreviewActivity;
import com.obmebex.android.jobsearch.resumepreview.ResumePreviewUtils;
import com.obmebex.android.jobsearch.thirdparty.upload.FileTooLargeException;
import com.obmebex.android.jobsearch.thirdparty.upload.FileTypeCouldNotBeDeterminedException;
import com.obmebex.android.jobsearch.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base chrome client: shows a progress indicator, refuses window.open, serves file-upload requests
 * and draws JS dialogs with the app's own builder.
 */
public abstract class WebChromeClientBase extends WebChromeClient {
  protected final IndeedWebView webview;
  private final Activity activity;
  /**
   * Value is 5; used to strip the "file:" prefix from scanned paths.
   */
  private static final int FILE_SCHEME_LENGTH = "file:".length();
  /**
   * Pending upload callback; non-null only while a chooser result is awaited, and it must receive
   * exactly one value.
   */
  private ValueCallback<Uri> mUploadMessage;

  public WebChromeClientBase(final Activity activity, IndeedWebView webview) {
    this.activity = activity;
    this.webview = webview;
  }

  @Override
  public void onProgressChanged(WebView view, int progress) {
    activity.setProgressBarIndeterminateVisibility(progress < 100);
  }

  @Override
  public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
      Message resultMsg) {
    new RpcLogMessage.Builder(activity, RpcLogMessage.Type.WINDOW_OPEN_FAILED)
            .send();
    IndeedLogger.warn("Indeed/WebChromeClientBase",
            "Page called window.open, but we don't support that");
    // False tells the WebView no window was created.
    return false;
  }

  /**
   * Called by the WebView to let the user choose a file for a form upload.
   */
  public void openFileChooser(ValueCallback<Uri> uploadMsg) {
    fileChoose(uploadMsg, null);
  }

  public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
    fileChoose(uploadMsg, acceptType);
  }

  public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
      String capture) {
    fileChoose(uploadMsg, acceptType);
  }

  /**
   * The WebView's file chooser since API 21: the same chooser, its single URI handed back as an array.
   */
  @Override
  public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback,
      FileChooserParams fileChooserParams) {
    String[] acceptTypes = fileChooserParams.getAcceptTypes();
    ValueCallback<Uri> uploadMsg = new ValueCallback<Uri>() {
      @Override
      public void onReceiveValue(Uri value) {
        filePathCallback.onReceiveValue(value == null ? null : new Uri[] {value});
      }
    };
    // The site's resume inputs show the chosen resume first; the preview answers as the chooser does.
    if (acceptTypes != null && ResumePreviewUtils.INSTANCE.canPreview(view.getUrl(), acceptTypes)) {
      mUploadMessage = uploadMsg;
      activity.startActivityForResult(
          ResumePreviewActivity.Companion.createIntent(activity, fileChooserParams, view.getUrl()), 1);
      return true;
    }
    fileChoose(uploadMsg, acceptTypes != null && acceptTypes.length > 0 ? acceptTypes[0] : null);
    return true;
  }

  /**
   * Resolves a pending upload with no file, e.g. when the activity goes away.
   */
  public void release() {
    if (mUploadMessage != null) {
      returnAndInvalidateFileUpload(null);
    }
  }

  /**
   * A new chooser replaces any pending callback without resolving it. Request code 1 must match
   * the code the activity checks before calling uploadMessageReceive.
   */
  private void fileChoose(ValueCallback<Uri> uploadMsg, String acceptType) {
    new RpcLogMessage.Builder(activity, RpcLogMessage.Type.UPLOAD_CHOOSER)
            .parameter("action", "choose")
            .parameter("url", webview.getUrl())
            .send();
    mUploadMessage = uploadMsg;
    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);

    if (!TextUtils.isEmpty(acceptType)) {
      i.setType(acceptType);
    } else {
      // Fall back to something safe.
      i.setType("*/*");
    }

    i.putExtra("com.obmebex.android.indeedApp", true);
    activity.startActivityForResult(
        Intent.createChooser(i, activity.getString(R.string.file_select)),
        1);
  }

  /**
   * Every path resolves the callback once: null on cancel, missing data or copy failure, otherwise
   * a URI. Does nothing when no upload is pending.
   */
  public void uploadMessageReceive(int resultCode, Intent resultFromChooser) {
    if (mUploadMessage == null) {
      return;
    }

    if (resultFromChooser != null && resultCode == Activity.RESULT_OK) {
      Uri result = resultFromChooser.getData();
      if (result == null) {
        returnAndInvalidateFileUpload(null);
        return;
      } else {
        String resultString = result.toString();
        logFileUpload(resultCode, resultString);
        // check if file is ours by checking for authority 'com.obmebex.android.jobsearch'
        if ("com.obmebex.android.jobsearch".equals(result.getAuthority())
            || "com.obmebex.android.jobsearch.rcp".equals(result.getAuthority())) {
          // return result
          returnAndInvalidateFileUpload(result);
        } else {
          // if file from external, copy to sandbox location
          String mimeType = resultFromChooser.getType();
          // The copy is finished asynchronously; the callback stays pending until onPostExecute.
          new CopyAndReturnFileTask().execute(resultString, mimeType);
        }
      }
    } else {
      // Unsuccessful or cancelled result
      returnAndInvalidateFileUpload(null);
    }
  }

  private void logFileUpload(final int resultCode, final String resultString) {
    new RpcLogMessage.Builder(activity, RpcLogMessage.Type.UPLOAD_CHOOSER)
        .parameter("action", "selected")
        .parameter("url", webview.getUrl())
        .parameter("result", resultString)
        .parameter("resultCode", resultCode)
        .send();
  }

  private void logFileUploadError(String message, String uri) {
    new RpcLogMessage.Builder(activity, RpcLogMessage.Type.UPLOAD_CHOOSER_ERROR)
        .parameter("msg", message)
        .parameter("uri", uri)
        .send();
  }

  private void returnAndInvalidateFileUpload(Uri result) {
    // The WebView accepts only one value per callback, hence the reset right after.
    mUploadMessage.onReceiveValue(result);
    // nullify the handle to indicate it has been resolved.
    mUploadMessage = null;
  }

  private class CopyAndReturnFileTask extends AsyncTask<String, Void, File> {

    private ProgressDialog dialog;

    @Override
    protected void onPreExecute() {
      dialog = new ProgressDialog(activity);
      // Not cancellable, so the user cannot leave before the upload callback is resolved.
      dialog.setCancelable(false);
      dialog.show();
    }

    @Override
    protected File doInBackground(String... params) {
      String resultString = params[0];
      String mimeType = params[1];
      File resume = null;
      try {
        resume = copyFileToLocalSandbox(resultString, mimeType);
      } catch (IOException e) {
        IndeedLogger.error("Indeed/WebChromeClientBase",
            "Error copying file to sandbox.",
            e);
      } catch (FileTypeCouldNotBeDeterminedException e) {
        IndeedLogger.error("Indeed/WebChromeClientBase",
            "Error getting filename from external source.",
            e);
        logFileUploadError(e.getMessage(), resultString);
      } catch (FileTooLargeException e) {
        IndeedLogger.error("Indeed/WebChromeClientBase",
            "Chosen file was too large.",
            e);
        logFileUploadError(e.getMessage(), resultString);
      }
      return resume;
    }

    @Override
    protected void onPostExecute(File resume) {
      dialog.dismiss();
      if (resume == null) {
        new AlertDialog.Builder(activity)
            .setMessage(R.string.file_could_not_be_opened)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(true).show();
        returnAndInvalidateFileUpload(null);
      } else {
        // mark file for being uploaded into javascript Form element later
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
          String[] filePaths = {resume.toURI().toString()};
          MediaScannerConnection.scanFile(activity, filePaths,
              null,
              new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                  // get the path here, and load it into the webview.
                  Uri uriToUse = uri;
                  // fall back to the scanned path when the uri is missing or points to an empty file.
                  if (uri == null || new File(uri.toString()).length() == 0) {
                    // Takes the path after the "file:" prefix, e.g. "file:/data/x.pdf" gives
                    // "/data/x.pdf".
                    String pathToUse = path.substring(FILE_SCHEME_LENGTH);
                    uriToUse = Uri.parse(pathToUse);
                  }
                  returnAndInvalidateFileUpload(uriToUse);
                }
              });
        } else {
          // using a content URI to expose the file to all of the appropriate receiving apps.
          // these determine this based on permission-checking via the provider.
          Uri uri = FileProvider.getUriForFile(activity,
              "com.obmebex.android.jobsearch", resume);
          returnAndInvalidateFileUpload(uri);
        }
      }
    }
  }

  /**
   * Copies the chosen content into the app sandbox. Returns null when the copied length differs
   * from the declared one; length -1 means unknown and skips that check.
   */
  private File copyFileToLocalSandbox(String resultString, String mimeTypeFromIntent)
      throws FileTypeCouldNotBeDeterminedException, IOException, FileTooLargeException {
    String filename = getFilename(resultString, mimeTypeFromIntent);
    ContentResolver contentResolver = activity.getContentResolver();
    AssetFileDescriptor fileDescriptor = contentResolver.
        openAssetFileDescriptor(Uri.parse(resultString), "r");
    long inputSize = fileDescriptor.getLength();
    // The descriptor is only needed for the length, so it is closed before the size check.
    fileDescriptor.close();
    // max file size for inserted file is 8 MB
    if (inputSize > 8388608L) {
      throw new FileTooLargeException(inputSize);
    }

    File resume = AppUtils.createBlankFileInSandbox(activity, filename);

    try (InputStream inputStream = contentResolver.
        openInputStream(Uri.parse(resultString));
        OutputStream outputStream = new FileOutputStream(resume)) {
      byte[] bytes = new byte[1024];
      int read;
      while ((read = inputStream.read(bytes)) != -1) {
        outputStream.write(bytes, 0, read);
      }
    }
    long outputSize = resume.length();

    // in case the file was not closed before being sent to us, we check if the lengths are equal
    if (inputSize != -1 && (inputSize != outputSize)) {
      resume = null;
    }
    return resume;
  }

  /**
   * Keeps the source name only when it has exactly one period followed by an accepted extension,
   * e.g. "cv.pdf"; "my.cv.pdf" or "cv." fall through. Otherwise builds "Resume.<ext>" from the
   * MIME type.
   */
  private String getFilename(String resultString, String mimeTypeFromIntent) throws FileTypeCouldNotBeDeterminedException {
    String filePathToUse = resultString;
    // for content: URIs, try to resolve the real file path first.
    if (resultString.startsWith("content:")) {
      String filePath = getRealPathFromURI(Uri.parse(resultString));
      if (filePath != null) {
        filePathToUse = filePath;
      }
    }
    String s;
    int givenNamePos = filePathToUse.lastIndexOf('/') + 1;
    // False when the path ends with '/', leaving no name part.
    if (givenNamePos < filePathToUse.length()) {
      s = filePathToUse.substring(givenNamePos);
      int firstPeriodPos = s.indexOf('.');
      int lastPeriodPos = s.lastIndexOf('.');
      // only a name with exactly one period is used as it is.
      if (firstPeriodPos != -1 && firstPeriodPos == lastPeriodPos) {
        // we know that the file has a single period in it.
        // make sure there is something after the period
        if (firstPeriodPos + 1 < s.length()) {
          // get the stuff after the single period
          String extensionCandidate = s.substring(firstPeriodPos + 1);
          // check if it's in our list of valid extensions.
          if (ResumeConstants.MIME_TO_EXTENSION.containsValue(extensionCandidate.toLowerCase())) {
            return s;
          }
        }
      }
    }
    String mimeToUse;
    if (!TextUtils.isEmpty(mimeTypeFromIntent)) {
      mimeToUse = mimeTypeFromIntent;
    } else {
      ContentResolver contentResolver = activity.getContentResolver();
      mimeToUse = contentResolver.getType(Uri.parse(resultString));
    }

    // Throws when neither the intent nor the resolver gives a type.
    if (TextUtils.isEmpty(mimeToUse)) {
      throw new FileTypeCouldNotBeDeterminedException("No method was able to extract mime type.");
    }

    StringBuilder filename = new StringBuilder("Resume");

    if (ResumeConstants.MIME_TO_EXTENSION.containsKey(mimeToUse.toLowerCase())) {
      String extension = ResumeConstants.MIME_TO_EXTENSION.get(mimeToUse.toLowerCase());
      filename.append(".").append(extension);
    } else {
      throw new FileTypeCouldNotBeDeterminedException("File type was not in accepted list: " + mimeToUse);
    }
    return filename.toString();
  }

  /**
   * Queries the content resolver for the file path behind a content URI.
   * Returns null if it cannot be determined.
   */
  public String getRealPathFromURI(Uri contentUri) {
    Cursor cursor = null;
    try {
      String[] filePathColumns = {"_data", "_display_name"};
      cursor = activity.getContentResolver().query(contentUri, filePathColumns, null, null, null);
      int columnIndex;

      // gallery3d URIs use the display name instead.
      if (contentUri.toString().startsWith("content://com.google.android.gallery3d")) {
        // getColumnIndexOrThrow throws, and a null cursor or empty result also fails; the catch
        // turns every such case into null.
        columnIndex = cursor.getColumnIndexOrThrow("_display_name");
      } else {
        columnIndex = cursor.getColumnIndexOrThrow("_data");
      }

      cursor.moveToFirst();

      return cursor.getString(columnIndex);
    } catch (Exception e) {
      return null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  protected abstract String getJsDialogTitle(String url);

  @Override
  public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    new JsDialogBuilder(webview.getContext(), result)
        .setTitle(getJsDialogTitle(url))
        .setMessage(message)
        .show();
    return true;
  }

  @Override
  public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
    new JsDialogBuilder(webview.getContext(), result)
        .setTitle(getJsDialogTitle(url))
        .setMessage(message)
        .setNegativeButton(android.R.string.cancel)
        .show();
    return true;
  }

  @Override
  public boolean onJsPrompt(WebView view, String url, String message,
                            String defaultValue, JsPromptResult result) {
    new JsDialogBuilder(webview.getContext(), result)
        .setTitle(getJsDialogTitle(url))
        .setMessage(message)
        .setNegativeButton(android.R.string.cancel)
        .setPromptValue(defaultValue)
        .show();
    return true;
  }

  @Override
  public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
    String unloadMessage = webview.getContext().getString(R.string.js_dialog_before_unload, message);
    new JsDialogBuilder(webview.getContext(), result)
        .setTitle(getJsDialogTitle(url))
        .setMessage(unloadMessage)
        .setPositiveButton(R.string.js_dialog_before_unload_positive_button)
        .setNegativeButton(R.string.js_dialog_before_unload_negative_button)
        .show();
    return true;
  }
}
