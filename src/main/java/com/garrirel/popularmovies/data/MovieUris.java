/*
 * Builds content URIs and MIME types for the provider's tables under the authority
 * com.garrirel.popularmovies.
 */
package com.garrirel.popularmovies.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;

public class MovieUris {

    public static Uri buildContentUri(String tableName) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.garrirel.popularmovies")
                .appendPath(tableName)
                .build();
    }

    static Uri buildItemUri(long itemId, String tableName) {
        return ContentUris.withAppendedId(buildContentUri(tableName), itemId);
    }

    static String getItemType(String tableName) {
        // E.g. vnd.android.cursor.item/com.garrirel.popularmovies/favourite_movies.
        return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"
                + "com.garrirel.popularmovies" + "/" + tableName;
    }

    /**
     * Directory type for URIs that address a whole table rather than one row.
     */
    static String getDirType(String tableName) {
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/"
                + "com.garrirel.popularmovies" + "/" + tableName;
    }

}
