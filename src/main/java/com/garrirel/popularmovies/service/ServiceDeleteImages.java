/*
 * Deletes image files from the app's image directory, keeping those named after a favourite
 * movie's poster or backdrop while saving images is on. Favourites come from the content provider;
 * the directory is then scanned and unmatched files are removed.
 */
package com.garrirel.popularmovies.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.garrirel.popularmovies.R;
import com.garrirel.popularmovies.Movie;
import com.garrirel.popularmovies.data.MovieUris;
import com.garrirel.popularmovies.MovieUtils;

import java.io.File;
import java.util.ArrayList;

public class ServiceDeleteImages extends IntentService {

    /**
     * Only the first intent handled by this instance does any work; later intents queued to it are
     * ignored.
     */
    private boolean firstRun = true;

    public ServiceDeleteImages() {
        super("ServiceDeleteImages");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (firstRun) {
            firstRun = false;

            // When the extra is absent, saving counts as on, so favourites' images are kept.
            boolean saveImages = intent.getBooleanExtra(getString(R.string.pref_save_images_key), true);

            //  Collect image names of favourite movies; these are kept while saving images is on.
            ArrayList<String> posterNameList = new ArrayList<>();
            ArrayList<String> backdropNameList = new ArrayList<>();

            Uri uri = MovieUris.buildContentUri("favourite_movies");
            String[] projection = {"data_json"};
            String selection = null;
            String order = null;

            Cursor cursor = getContentResolver().query(uri, projection, selection, null, order);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Column 0 is the only projected column, the movie's JSON.
                    Movie movie = new Movie(cursor.getString(0));

                    posterNameList.add(movie.getPosterPath());
                    backdropNameList.add(movie.getBackdropPath());
                }
                cursor.close();
            }

            File fileDir = new File(MovieUtils.getImageDirectory(this));

            if (fileDir.exists()) {
                for (File file : fileDir.listFiles()) {
                    // Since && binds tighter than ||, a file is deleted when saving is off, or
                    // when its name is in neither list.
                    if (!saveImages
                            || !posterNameList.contains(file.getName())
                            && !backdropNameList.contains(file.getName()))
                        file.delete();
                }
            }
        }
    }
}
