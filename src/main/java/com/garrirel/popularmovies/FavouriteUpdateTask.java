/*
 * Runs one change to the favourite_movies table off the main thread and passes the outcome to a
 * callback on the main thread. doInBackground casts its raw parameters to Boolean[] and hands them
 * to saveFavourite, which picks delete, insert or update. onPostExecute casts the result back to
 * Boolean for deliverResult. Rows are matched on tmdb_id using the movieId given at construction,
 * and the stored ContentValues supply the columns for insert and update.
 */
package com.garrirel.popularmovies;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.garrirel.popularmovies.data.MovieUris;

class FavouriteUpdateTask extends AsyncTask {

    interface FavouriteCallback {

        void onResult(Boolean result);

    }

    private FavouriteCallback callback = null;
    private final Context context;
    private final ContentValues values;
    private final int movieId;

    FavouriteUpdateTask(FavouriteCallback callback, Context context, ContentValues values, int movieId) {
        this.callback = callback;
        this.context = context;
        this.values = values;
        this.movieId = movieId;
    }

    // With a flag: true removes the favourite, false inserts it; without one the stored data is updated.
    // Returns the resulting favourite state, or null if nothing changed.
    protected Boolean saveFavourite(Boolean... params) {

        Uri uri = MovieUris.buildContentUri("favourite_movies");
        // tmdb_id is a TEXT column, so the id is matched as a string, e.g. 550 becomes "550".
        String[] selectionArgs = {movieId + ""};
        Boolean result = null;

        if (params.length > 0) {
            if (params[0]) {
                int rowsDeleted = context.getContentResolver().delete(uri,
                        "tmdb_id = ?",
                        selectionArgs);

                if (rowsDeleted > 0) {
                    // false means the movie is no longer a favourite; a delete that matched no row
                    // leaves result null.
                    result = false;
                }
            } else {
                // Insert new
                Uri resultUri = context.getContentResolver().insert(uri, values);

                if (resultUri != null) {
                    // The table replaces a duplicate tmdb_id, so inserting a movie already stored
                    // still yields a URI and true.
                    result = true;
                }
            }
        } else {
            // Update movie data
            int rowsAffected = context.getContentResolver().update(uri, values,
                    "tmdb_id = ?",
                    selectionArgs);

            if (rowsAffected > 0) {
                // An update only touches rows already stored, so success means the movie is still
                // a favourite.
                result = true;
            }
        }

        return result;
    }

    protected void deliverResult(Boolean result) {
        callback.onResult(result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return saveFavourite((Boolean[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((Boolean) o);
    }

}
