/*
 * Exercises the favourite-movies content provider through the application's ContentResolver. The
 * first test runs insert, bulkInsert, update, delete and applyBatch on one URI, then checks that
 * the URI ending in do_not_notify_change reads and writes the same rows but records no change
 * notifications. Its row counts assume the table starts empty. The second test checks that getType
 * tells a directory URI from one ending in an id, with or without that segment.
 */
package com.garrirel.popularmovies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.garrirel.popularmovies.data.MovieUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MovieProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri uri = MovieUris.buildContentUri("favourite_movies");
    /**
     * Same table as uri; writes through it must leave the resolver's notified-URI list unchanged.
     */
    private final Uri quiet = uri.buildUpon().appendPath("do_not_notify_change").build();

    /**
     * Builds one row keyed by tmdb_id; the provider keeps at most one row per id, as the replace
     * below shows.
     */
    private static ContentValues movie(int id, String json) {
        ContentValues values = new ContentValues();
        values.put("tmdb_id", id);
        values.put("data_json", json);
        return values;
    }

    /**
     * Counts rows matching the selection, reading through quiet; a null selection counts every
     * row.
     */
    private int count(String selection, String... args) {
        Cursor cursor = resolver.query(quiet, null, selection, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void storesFavouritesThroughEveryCall() throws Exception {
        // insert hands back the new row's URI, which must not be null.
        assertNotNull(resolver.insert(uri, movie(1, "{}")));
        assertEquals(2, resolver.bulkInsert(uri, new ContentValues[] {movie(2, "{}"), movie(3, "{}")}));
        // The same tmdb_id replaces the row.
        resolver.insert(uri, movie(1, "{\"a\":1}"));
        // Rows 1, 2 and 3 remain: the second insert for id 1 kept the count at 3 rather than 4.
        assertEquals(3, count(null));

        ContentValues reviews = new ContentValues();
        reviews.put("reviews_json", "[]");
        // update and delete return how many rows matched, one each here for ids 2 and 3.
        assertEquals(1, resolver.update(uri, reviews, "tmdb_id = ?", new String[] {"2"}));
        // Only row 2 was given reviews_json, so exactly one row matches.
        assertEquals(1, count("reviews_json = ?", "[]"));
        assertEquals(1, resolver.delete(uri, "tmdb_id = ?", new String[] {"3"}));

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(uri).withValues(movie(4, "{}")).build());
        batch.add(ContentProviderOperation.newDelete(uri).withSelection("tmdb_id = ?", new String[] {"1"}).build());
        // The authority must be the provider's own; one result comes back per operation, and
        // inserting 4 and deleting 1 leaves rows 2 and 4.
        assertEquals(2, resolver.applyBatch("com.garrirel.popularmovies", batch).length);
        assertEquals(2, count(null));

        // Snapshot of the notifications so far; the two quiet writes below must add none.
        int notified = shadowOf(resolver).getNotifiedUris().size();
        resolver.insert(quiet, movie(5, "{}"));
        // A null selection deletes every row, including 5 just added, so the table ends empty.
        resolver.delete(quiet, null, null);
        assertEquals(notified, shadowOf(resolver).getNotifiedUris().size());
        assertEquals(0, count(null));
    }

    @Test
    public void typesTellItemsFromDirectories() {
        // Both types join the standard Android cursor prefix with the authority and the table
        // name.
        String dir = "vnd.android.cursor.dir/com.garrirel.popularmovies/favourite_movies";
        String item = "vnd.android.cursor.item/com.garrirel.popularmovies/favourite_movies";
        assertEquals(dir, resolver.getType(uri));
        assertEquals(dir, resolver.getType(quiet));
        // An id appended to either URI turns the type into an item.
        assertEquals(item, resolver.getType(Uri.withAppendedPath(uri, "5")));
        assertEquals(item, resolver.getType(Uri.withAppendedPath(quiet, "5")));
    }
}
