// Stand-in for the device's media store (Robolectric has no "media" provider): one SQLite files
// table holding images and videos by media type, with the MediaStore columns that NativeWrapper
// reads. Serves content://media/external/{images/media,video/media,file}[/<id>] with query (of
// those columns by plain name only, as the device's provider since Android 10), insert and
// delete, and answers MediaStore.createDeleteRequest with a PendingIntent. The start and the
// tests register it for authority "media".
package com.android.providers.media;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Files.FileColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "files";
    private static final Map<String, String> COLUMNS = new HashMap<>();
    static {
        for (String column : new String[] {"_id", "_data", "_size", "_display_name", "title", "date_added",
                "date_modified", "mime_type", "width", "height", "owner_package_name", "bucket_display_name",
                "media_type"}) {
            COLUMNS.put(column, column);
        }
    }
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _size INTEGER, _display_name TEXT, title TEXT, date_added INTEGER,"
                        + " date_modified INTEGER, mime_type TEXT, width INTEGER, height INTEGER,"
                        + " owner_package_name TEXT, bucket_display_name TEXT,"
                        + " media_type INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The media type that the URI's table stands for, or -1 for the files table. */
    private static int mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table = segments.size() > 1 ? segments.get(1) : "";
        if (table.equals("images")) return FileColumns.MEDIA_TYPE_IMAGE;
        if (table.equals("video")) return FileColumns.MEDIA_TYPE_VIDEO;
        return -1;
    }

    /** Where clause for the URI's table and id, then the caller's selection. */
    private static String where(Uri uri, String selection) {
        StringBuilder where = new StringBuilder("1");
        if (mediaType(uri) >= 0) where.append(" AND media_type=?");
        if (id(uri) != null) where.append(" AND _id=?");
        if (selection != null) where.append(" AND (").append(selection).append(")");
        return where.toString();
    }

    /** The values of where()'s parameters: media type and id, then the caller's arguments. */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (mediaType(uri) >= 0) args.add(String.valueOf(mediaType(uri)));
        if (id(uri) != null) args.add(id(uri));
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    /** The row id that ends the URI, or null. */
    private static String id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        builder.setProjectionMap(COLUMNS);
        builder.setStrictColumns(true);
        return builder.query(helper.getReadableDatabase(), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (mediaType(uri) >= 0) row.put(FileColumns.MEDIA_TYPE, mediaType(uri));
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, where(uri, selection),
                whereArgs(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, where(uri, selection),
                whereArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** createDeleteRequest: a PendingIntent for the confirmation, carrying the URIs to delete. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) {
            return null;
        }
        Intent intent = new Intent("android.provider.action.DELETE_REQUEST");
        intent.setClipData((ClipData) extras.getParcelable("clip_data"));
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, intent,
                PendingIntent.FLAG_IMMUTABLE));
        return result;
    }
}
