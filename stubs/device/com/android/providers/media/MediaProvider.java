/*
 * Stand-in for the device's media provider, which Robolectric lacks: authority "media", holding
 * the Downloads rows (_id, _display_name, date_modified, mime_type) in an in-memory SQLite table.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY, _display_name TEXT,"
                + " date_modified INTEGER, mime_type TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("downloads", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Any URI reads the one downloads table here, unlike the device's provider, which picks
        // its table by URI.
        return db.query("downloads", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = db.query("downloads", new String[]{"mime_type"}, "_id=?",
                new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing here, unlike the device's provider.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
