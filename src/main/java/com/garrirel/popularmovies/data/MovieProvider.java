/*
 * Serves SQLite tables through content URIs whose first path segment names the table. Every method
 * reads that segment as the table and compares the last segment with "do_not_notify_change":
 * queries then skip registering for change notifications, and writes skip notifying. applyBatch
 * runs operations through this provider's own methods inside one database transaction.
 */
package com.garrirel.popularmovies.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class MovieProvider extends ContentProvider {

    private MovieDatabaseHelper dbHelper;
    private Context context;

    @Override
    public boolean onCreate() {
        this.context = getContext();
        dbHelper = new MovieDatabaseHelper(context);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // For a bare table URI the last segment is the table name, so notifications stay on;
        // appending do_not_notify_change as a further segment turns them off.
        String notifyChangeFlag = uri.getLastPathSegment();
        String tableName = uri.getPathSegments().get(0);

        Cursor data = dbHelper.getReadableDatabase().query(tableName, projection,
                selection, selectionArgs, null, null, sortOrder);

        if (!notifyChangeFlag.equals("do_not_notify_change")) {
            // Registers the cursor on this URI so it is told to reload when a write calls
            // notifyChange on it.
            data.setNotificationUri(context.getContentResolver(), uri);
        }

        return data;
    }

    @Override
    public String getType(Uri uri) {
        String tableName = uri.getPathSegments().get(0);
        // Examples: favourite_movies/5 is an item; favourite_movies/do_not_notify_change/5 is an
        // item, because its last segment is digits; favourite_movies/do_not_notify_change is a
        // directory.
        if (uri.getPathSegments().size() > 1) {
            if (TextUtils.isDigitsOnly(uri.getPathSegments().get(1))) {
                return MovieUris.getItemType(tableName);
            } else if (TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
                return MovieUris.getItemType(tableName);
            } else {
                return MovieUris.getDirType(tableName);
            }
        } else {
            return MovieUris.getDirType(tableName);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String notifyChangeFlag = uri.getLastPathSegment();

        String tableName = uri.getPathSegments().get(0);

        // SQLiteDatabase.insert returns -1 on failure, in which case null is returned to the
        // caller.
        long id = db.insert(tableName, null, values);

        Uri newUri = null;

        if (id != -1) {
            // The returned URI carries the row's _id, not its tmdb_id, e.g. row 7 gives
            // .../favourite_movies/7.
            newUri = MovieUris.buildItemUri(id, tableName);
        }

        // Unlike delete and update, observers are notified even when the insert failed.
        if (!notifyChangeFlag.equals("do_not_notify_change")) {
            context.getContentResolver().notifyChange(uri, null);
        }

        return newUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int rowsInserted = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String notifyChangeFlag = uri.getLastPathSegment();

        String tableName = uri.getPathSegments().get(0);

        // Wrapping the loop in one transaction commits all inserts together; rows that fail with
        // -1 are skipped, not counted.
        db.beginTransaction();
        for (ContentValues v : values) {
            long newId = db.insert(tableName, null, v);
            if (newId != -1) rowsInserted++;
        }
        try {
            db.setTransactionSuccessful();
        } catch (IllegalStateException e) {
            throw new IllegalStateException(e.getMessage());
        } finally {
            db.endTransaction();
        }

        if (!notifyChangeFlag.equals("do_not_notify_change")) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return rowsInserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String notifyChangeFlag = uri.getLastPathSegment();

        String tableName = uri.getPathSegments().get(0);

        // SQLite reports a deleted-row count only when given a where clause, so "1" deletes every
        // row and still returns how many went.
        if (null == selection) selection = "1";

        int rowsDeleted = db.delete(tableName, selection, selectionArgs);

        if (rowsDeleted > 0
                && (!notifyChangeFlag.equals("do_not_notify_change"))) {
            context.getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String notifyChangeFlag = uri.getLastPathSegment();

        String tableName = uri.getPathSegments().get(0);

        int rowsUpdated = db.update(tableName, values,
                selection, selectionArgs);

        // Observers are notified only when at least one row changed.
        if (rowsUpdated > 0 && !notifyChangeFlag.equals("do_not_notify_change")) {
            context.getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The operations call back into insert, update and delete, which get the same database
        // from the helper, so they all join this transaction.
        db.beginTransaction();

        ContentProviderResult[] results;
        try {
            int count = operations.size();
            results = new ContentProviderResult[count];
            for (int i = 0; i < count; i++) {
                // Passing the results so far lets an operation use back-references to earlier
                // results, such as an id just inserted.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
        } finally {
            // If any operation throws, the transaction ends without being marked successful and
            // every change in the batch is rolled back.
            db.endTransaction();
        }

        return results;
    }

}
