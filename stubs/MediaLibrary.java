// Stand-in for the device's media library (MediaStore, authority "media"), which Robolectric's
// Android lacks. Rows live in SQLite, one table per collection (images, video); an item's bytes are
// the file its _data column names. Register it in a test with Robolectric.setupContentProvider.
package com.zaldatec.uploader.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaLibrary extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[] {"images", "video"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _display_name TEXT, date_added INTEGER,"
                + " _size INTEGER, mime_type TEXT, datetaken INTEGER, date_modified INTEGER, _data TEXT)");
        }
        return true;
    }

    /** content://media/external/{images|video}/media[/id]: the collection's table. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** Narrows the selection to the item when the URI names one. */
    private static String select(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4) return selection;
        String item = MediaStore.MediaColumns._ID + " = " + ContentUris.parseId(uri);
        return selection == null ? item : "(" + selection + ") AND " + item;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, select(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    private String column(Uri uri, String column) {
        try (Cursor cursor = query(uri, new String[] {column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, MediaStore.MediaColumns.DATA);
        if (path == null) throw new FileNotFoundException("No item " + uri);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates and deletes always throw here, whereas the platform media provider carries them
        // out.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
