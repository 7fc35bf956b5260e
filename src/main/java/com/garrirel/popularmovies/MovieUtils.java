/*
 * Static helpers for the grid, the details screen and the services: a connectivity check, spinner
 * setup, query-string building, TMDb requests over OkHttp, and image paths and addresses.
 * downloadJson is the single network path. fetchVideos and fetchDetailsJson only choose the movie
 * sub-path it appends to the API base. Failures in building or fetching come back as null, so
 * callers test for null rather than catching exceptions.
 */
package com.garrirel.popularmovies;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Network, TMDb address and spinner helpers. The API base, the image base and the API key are read
 * from the system properties tmdb.api.base, tmdb.image.base and tmdb.api.key on every call.
 */
public class MovieUtils {

    // TMDb image widths and heights: poster sizes at a 2:3 ratio, detail (backdrop) sizes at 16:9.
    public static final int[] posterWidths = {92, 154, 185, 342, 500, 780};
    /**
     * Each height is its width at 2:3, rounded and matched by index. For example, 185 × 1.5 is
     * 277.5, listed as 278.
     */
    public static final int[] posterHeights = {138, 231, 278, 513, 750, 1170};
    public static final int[] detailWidths = {185, 300, 500, 780, 1280};
    /**
     * Detail sizes pair the same way at 16:9. For example, 500 × 9 / 16 is 281.25, listed as 281.
     */
    public static final int[] detailHeights = {104, 169, 281, 439, 720};

    // Indexed by the sort spinner: 0 popular, 1 top rated.
    public static final String[] SORT_ENDPOINTS = {"movie/popular", "movie/top_rated"};

    /**
     * True only when there is an active network that reports itself connected. Having no active
     * network counts as offline.
     */
    public static boolean isOnline(final Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Fills the spinner with the items; the shown item gets the text size and colour resources. The
     * last two values, 0 from the callers, are not used here.
     */
    public static void setupSpinner(final Spinner spinner, final String[] items, final Context context,
                                    final int layout, final int dropDownLayout, final int textSizeDimen,
                                    final int colourRes, final int unusedFirst, final int unusedSecond) {
        // The anonymous adapter resizes and recolours only the closed spinner item. Drop-down rows
        // use dropDownLayout as it is.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, layout, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final TextView view = (TextView) super.getView(position, convertView, parent);
                // COMPLEX_UNIT_PX is used because getDimension already returns pixels, so the size
                // is not scaled a second time.
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(textSizeDimen));
                view.setTextColor(context.getResources().getColor(colourRes));
                return view;
            }
        };
        adapter.setDropDownViewResource(dropDownLayout);
        spinner.setAdapter(adapter);
    }

    /**
     * Adds key=value with ? before the first parameter and & after that, and encodes only the
     * value. For example, key k with value "a b" on x?page=2 gives x?page=2&k=a+b.
     */
    public static String appendQueryParam(final String url, final String key, final String value) {
        try {
            return url + (url.contains("?") ? "&" : "?") + key + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 must be supported by every Java platform. If it were not, the URL would be
            // returned without the parameter.
            return url;
        }
    }

    /**
     * Fetches an API path (such as "movie/popular?page=2") with the API key, or null on any failure.
     */
    public static String downloadJson(final String url, final OkHttpClient client) {
        try {
            final String fullUrl = appendQueryParam(
                    System.getProperty("tmdb.api.base", "https://api.themoviedb.org/3/") + url,
                    "api_key", System.getProperty("tmdb.api.key", ""));
            // execute runs the request on the calling thread, so this must not be called from
            // Android's main thread.
            final Response response = client.newCall(new Request.Builder().url(fullUrl).build()).execute();
            // A status outside 2xx gives null, the same as any exception above.
            return response.isSuccessful() ? response.body().string() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String fetchVideos(final String movieId, final OkHttpClient client) {
        return downloadJson("movie/" + movieId + "/videos", client);
    }

    /**
     * The reviews of the movie, kept with Movie.setReviewsJson.
     */
    public static String fetchDetailsJson(final String movieId, final OkHttpClient client) {
        return downloadJson("movie/" + movieId + "/reviews", client);
    }

    public static String getImageDirectory(final Context context) {
        return new File(context.getFilesDir(), "images").getPath();
    }

    /**
     * A null name gives null, which loadImage treats as nothing to fetch. Otherwise the address is
     * the image base, then w and the width, a slash, and the name.
     */
    public static URL buildImageUrl(final String name, final int width) {
        if (name == null) {
            return null;
        }
        try {
            return new URL(System.getProperty("tmdb.image.base", "https://image.tmdb.org/t/p/")
                    + "w" + width + "/" + name);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
