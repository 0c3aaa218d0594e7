/*
 * Content provider for resume sharing below API 19, used by ResumeUploadActivity.returnResult.
 * insert saves the file path in SharedPreferences and writes the row into the "resume" table.
 * openFile opens whatever path is saved, read-only, whatever URI it is given. query reads the
 * table, while delete and update always throw UnsupportedOperationException.
 */
package com.obmebex.android.jobsearch.resume.upload.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class ResumeContentProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.obmebex.android.jobsearch.rcp");
    /**
     * Maps file-name suffixes to MIME types, checked by getType; only ".pdf" is registered.
     */
    private static final HashMap<String, String> mimeTypes = new HashMap<String, String>();

    private IndeedResumeDatabaseHelper dbHelper;

    static {
        mimeTypes.put(".pdf", "application/pdf");
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Method not supported");
    }

    @Override
    public String getType(Uri uri) {
        // Matches against the whole URI string, so ".../cv.pdf" gives application/pdf, while the
        // ".../resume/1" URIs returned by insert end in a digit and give null.
        final String ext = uri.toString();
        for (final String contentType : mimeTypes.keySet()) {
            if (ext.endsWith(contentType)) {
                return mimeTypes.get(contentType);
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only one path is kept, so each insert replaces the file that openFile serves.
        final SharedPreferences preferences = getContext().getSharedPreferences("com.obmebex.android.indeedApp",Context.MODE_PRIVATE);
        final String path = preferences.getString("com.obmebex.android.jobsearchFilePath", "");
        final Uri resumeUri;
        // A stored path means a row was inserted before. That row is overwritten at _id=1 and the
        // fixed URI ".../resume/1" is returned, without a change notification.
        if (!TextUtils.isEmpty(path)){
            if(!path.equals(values.get(MediaStore.Files.FileColumns.DATA))){
                SharedPreferences.Editor preferencesEdit = getContext().getSharedPreferences("com.obmebex.android.indeedApp",Context.MODE_PRIVATE).edit();
                preferencesEdit.putString("com.obmebex.android.jobsearchFilePath", values.get(MediaStore.Files.FileColumns.DATA).toString());
                // commit writes synchronously, so the new path is in place before openFile can be
                // called with the returned URI.
                preferencesEdit.commit();
            }
            resumeUri = Uri.parse(CONTENT_URI + "/resume/1");
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("resume", values, "_id=1", null);
            return resumeUri;
        }
        else {
            SharedPreferences.Editor preferencesEdit = getContext().getSharedPreferences("com.obmebex.android.indeedApp",Context.MODE_PRIVATE).edit();
            preferencesEdit.putString("com.obmebex.android.jobsearchFilePath", values.get(MediaStore.Files.FileColumns.DATA).toString());
            preferencesEdit.commit();
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            long id = db.insert("resume", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            resumeUri = Uri.parse(uri.toString() + "/resume/" + id);
            return resumeUri;
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database opens on the first getWritableDatabase or
        // getReadableDatabase call.
        dbHelper = new IndeedResumeDatabaseHelper(getContext());
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final SharedPreferences preferences = getContext().getSharedPreferences("com.obmebex.android.indeedApp", Context.MODE_PRIVATE);
        final String filePath = preferences.getString("com.obmebex.android.jobsearchFilePath", "");
        final File file = new File(filePath);
        if (!file.exists()){
            throw new FileNotFoundException(uri.getPath());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Set the table
        queryBuilder.setTables("resume");

        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Projection, selection, arguments and sort order go straight to the "resume" table with
        // no grouping. The cursor is then registered for changes on the given URI.
        final Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Method not supported");
    }
}
