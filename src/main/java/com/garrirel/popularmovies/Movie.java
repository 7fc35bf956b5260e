package com.garrirel.popularmovies;

import android.content.ContentValues;

import java.text.DateFormatSymbols;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object for a single movie.
 */

public class Movie {

    // The full TMDb API response of the movie, and a Content Values object for storing in a SQLite
    // database.
    private String json;
    private final ContentValues values = new ContentValues();
    // Extracted movie data.
    private int tmdbId;
    private String posterPath;
    private String backdropPath;
    private String title;
    private String releaseDate;
    private String overview;
    private double voteAverage;
    private int voteCount;
    private double popularity;
    // JSON response of an extra TMDb API request used to get an additional review of the movie.
    private String reviewsJson;

    /**
     * Malformed JSON is swallowed, so the movie keeps its defaults: getJson() returns null and the
     * content values stay empty.
     */
    public Movie(final String json) {
        try {
            populateFromJson(new JSONObject(json));
        } catch (JSONException e) {
            // Do nothing.
        }
    }

    Movie(final JSONObject json) {
        populateFromJson(json);
    }

    /**
     * The JSON text is stored before any field is read, so getJson() returns it even when a
     * required field is missing and parsing stops early.
     */
    private void populateFromJson(final JSONObject json) {
        // Build a Json String from the JSONObject for storing in a SQLite database.
        this.json = json.toString();
        // Populate the object's properties.
        try {
            tmdbId = json.getInt("id");
            title = json.getString("title");
            posterPath = json.getString("poster_path");
            // Remove a starting '/' if present.
            if ("/".equals(posterPath.substring(0, 1))) {
                posterPath = posterPath.substring(1);
            }
        } catch (JSONException e) {
            // The movie is of no use without the ID, title and poster path.
            return;
        }
        // The backdrop is optional. A missing key leaves it null rather than rejecting the movie.
        try {
            backdropPath = json.getString("backdrop_path");
            // Remove a starting '/' if present.
            if ("/".equals(backdropPath.substring(0, 1))) {
                backdropPath = backdropPath.substring(1);
            }
        } catch (JSONException e) {
            backdropPath = null;
        }
        try {
            voteAverage = json.getDouble("vote_average");
        } catch (JSONException e) {
            voteAverage = 0;
        }
        try {
            releaseDate = json.getString("release_date");
        } catch (JSONException e) {
            releaseDate = "";
        }
        try {
            overview = json.getString("overview");
        } catch (JSONException e) {
            overview = "";
        }
        try {
            voteCount = json.getInt("vote_count");
        } catch (JSONException e) {
            voteCount = 0;
        }
        try {
            popularity = json.getDouble("popularity");
        } catch (JSONException e) {
            popularity = 0;
        }
        // Add the movie data to the Content Values object, for storing in a SQLite database.
        values.put("tmdb_id", tmdbId);
        // This step is reached only when id, title and poster path were all read, so incomplete
        // movies carry no tmdb_id or data_json values.
        values.put("data_json", this.json);
    }

    String getJson() {
        return json;
    }

    void setReviewsJson(final String reviewsJson) {
        this.reviewsJson = reviewsJson;
        // The reviews are kept in the content values too, so a later database write includes them
        // alongside the movie data.
        values.put("reviews_json", reviewsJson);
    }

    int getTmdbId() {
        return tmdbId;
    }

    public String getPosterPath() {
        return posterPath;
    }

    public String getBackdropPath() {
        return backdropPath;
    }

    String getTitle() {
        return title;
    }

    String getOverview() {
        return overview;
    }

    double getVoteAverage() {
        return voteAverage;
    }

    int getVoteCount() {
        return voteCount;
    }

    ContentValues getContentValues() {
        return values;
    }

    /**
     * Expects "YYYY-MM-DD". For example, "2016-05-04" gives "04 May 2016", with month names in the
     * default locale. "2016" gives just "2016". A null or shorter-than-4 date gives null.
     */
    String getFormattedReleaseDate() {
        String formattedDate;
        try {
            formattedDate = releaseDate.substring(0, 4);
            try {
                final int month = Integer.parseInt(releaseDate.substring(5, 7));
                // The day is taken as-is, so a leading zero is kept ("04").
                final String day = releaseDate.substring(8);
                final DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
                // Month 0 indexes -1 and throws, which falls back to the year only.
                final String monthName = dateFormatSymbols.getMonths()[month - 1];
                formattedDate = day + " " + monthName + " " + formattedDate;
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                // Fall back to the year only.
            }
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            formattedDate = null;
        }
        return formattedDate;
    }

    String getReviewsJson() {
        return reviewsJson;
    }

}
