/*
 * Opens movies.db and creates its only table, favourite_movies, the first time the database is
 * used.
 */
package com.garrirel.popularmovies.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class MovieDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "movies.db";
    private static final int DATABASE_VERSION = 1;

    MovieDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ON CONFLICT REPLACE makes an insert with a tmdb_id already present delete the old row
        // and store the new one, so inserts act as upserts.
        db.execSQL(
                "CREATE TABLE favourite_movies (_id INTEGER PRIMARY KEY, tmdb_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, data_json TEXT NOT NULL, reviews_json TEXT);"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }

}
