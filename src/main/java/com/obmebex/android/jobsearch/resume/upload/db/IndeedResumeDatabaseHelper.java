/*
 * Creates and versions a local SQLite database holding resume files, one table with a display
 * name, MIME type and data path per row. An upgrade discards every row: it blanks the stored file
 * path preference, then drops and recreates the table.
 */
package com.obmebex.android.jobsearch.resume.upload.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obmebex.android.jobsearch.IndeedLogger;

public class IndeedResumeDatabaseHelper extends SQLiteOpenHelper {

     /**
      * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
      * every stored resume.
      */
     private static final int DATABASE_VERSION = 1;
     private static final String DATABASE_NAME = "resume.db";
     private final Context context;

     public IndeedResumeDatabaseHelper(Context context) {
         super(context, DATABASE_NAME, null, DATABASE_VERSION);
         this.context = context;
     }

     @Override
     public void onCreate(SQLiteDatabase db) {
         db.execSQL("create table resume(_id integer primary key autoincrement, _display_name text not null, "+
                    "mime_type text not null, _data text not null);");
     }

     @Override
     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         final SharedPreferences settings = context.getSharedPreferences("com.obmebex.android.indeedApp", 0);
         final SharedPreferences.Editor editor = settings.edit();
         // drop the resume on upgrade since the database is being destroyed
         editor.putString("com.obmebex.android.jobsearchFilePath", "");
         // commit writes the preference synchronously, so it is cleared before the table is
         // dropped.
         editor.commit();

         IndeedLogger.warn("Indeed/IndeedResumeDatabaseHelper", "Upgrading database from version " + oldVersion + " to "
                 + newVersion + ", which will destroy all old data");
         db.execSQL("DROP TABLE IF EXISTS resume");
         onCreate(db);
     }

}
