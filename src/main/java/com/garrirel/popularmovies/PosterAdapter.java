/*
 * Feeds the main poster grid from one flat movies list that is rebuilt in full on every change.
 * Sorted lists are kept as raw page JSON per sort in jsonLists: addJson appends a page and
 * reparses every page of that sort, while loadFavourites fills the list from the content provider
 * instead. onBindViewHolder sizes each cell from the poster-size preference and the screen
 * density, opens details on tap, and asks the activity for the next page when the last cell is
 * bound. createLayoutManager picks the column count from the same poster width.
 */
package com.garrirel.popularmovies;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garrirel.popularmovies.data.MovieUris;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

/**
 * Poster grid adapter. jsonLists keeps the raw page JSON per sort index (2, favourites, stays
 * empty); the shown movies are rebuilt from a sort's pages or from the favourite_movies table.
 */
class PosterAdapter extends RecyclerView.Adapter<PosterAdapter.ViewHolder> {

    /**
     * The unchecked cast is needed because Java cannot create a generic array. There is one list
     * for each sort index from 0 to 2, and the tests read them directly.
     */
    @SuppressWarnings("unchecked")
    final ArrayList<String>[] jsonLists = new ArrayList[] {
        new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>()
    };
    /**
     * Set when the adapter is attached and null until then. Callers reach the grid through it.
     */
    RecyclerView recyclerView;

    private final MainActivity activity;
    private final PopularMovies app;
    /**
     * Tests read it directly. Every change to it here is followed by notifyDataSetChanged.
     */
    final ArrayList<Movie> movies = new ArrayList<>();
    private int posterSize;

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView poster;

        ViewHolder(View view) {
            super(view);
            poster = (ImageView) view;
        }
    }

    PosterAdapter(MainActivity activity) {
        this.activity = activity;
        this.app = (PopularMovies) activity.getApplication();
        // The preference holds a string, so it is parsed once here. setPosterSize replaces the
        // value later.
        this.posterSize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity).getString(
            activity.getString(R.string.pref_poster_size_key),
            activity.getString(R.string.pref_poster_size_default)
        ));
    }

    /**
     * Keeps the page in the current sort's list and shows that list, so the new movies follow
     * those already shown.
     */
    void addJson(String json) {
        // The sort index selected at the moment of the call picks which list receives the page.
        jsonLists[activity.sortIndex].add(json);
        addJsons(jsonLists[activity.sortIndex]);
    }

    /**
     * Rebuilds rather than appends, so movies always holds the parsed pages in their stored order.
     * Two pages of 20 give 40 cells, with the second page's movies after the first's.
     */
    void addJsons(ArrayList<String> jsons) {
        movies.clear();
        for (String json : jsons) {
            try {
                JSONArray results = new JSONObject(json).getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    movies.add(new Movie(results.getJSONObject(i)));
                }
            } catch (JSONException e) {
                // A page that is not a results page adds nothing.
            }
        }
        notifyDataSetChanged();
    }

    void loadFavourites() {
        movies.clear();
        // Favourites come from the table, not from jsonLists[2]. Each row's data_json builds the
        // movie, and its reviews_json is then set on it.
        Cursor cursor = activity.getContentResolver().query(MovieUris.buildContentUri("favourite_movies"),
                new String[] {"data_json", "reviews_json"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Movie movie = new Movie(cursor.getString(0));
                movie.setReviewsJson(cursor.getString(1));
                movies.add(movie);
            }
            cursor.close();
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the grid but leaves jsonLists as they are, so a sort's pages can be shown again
     * later.
     */
    void resetItems() {
        movies.clear();
        notifyDataSetChanged();
    }

    /**
     * The saved file when saving images is on and the file is there, else the TMDb image.
     */
    static void loadImage(FragmentActivity activity, String name, int width, ImageView view) {
        // Concatenating with an empty string stops a null name from failing in the File
        // constructor. buildImageUrl still receives the original name.
        File file = new File(MovieUtils.getImageDirectory(activity), name + "");
        URL url = MovieUtils.buildImageUrl(name, width);

        // A saved file is used only when saving is switched on and the file exists. Otherwise the
        // network address is used, and when there is no address the view is left unchanged.
        if (((PopularMovies) activity.getApplication()).isSaveImages() && file.exists()) {
            Glide.with(activity).load(file).into(view);
        } else if (url != null) {
            Glide.with(activity).load(url.toString()).into(view);
        }
    }

    void setPosterSize(int posterSize) {
        this.posterSize = posterSize;
    }

    private int getPosterPixels() {
        // Scales posterSize by the screen density. For example, 150 at density 3 gives 450 pixels.
        return (int) (posterSize * app.getDensity());
    }

    GridLayoutManager createLayoutManager() {
        // The column count is how many cells of poster width plus spacing fit in the grid width,
        // rounded down. For example, a 1233-pixel grid with 450-pixel posters and 12-pixel spacing
        // gives 1233 / 462, which is 2. At least one column is kept even when a poster is wider
        // than the grid.
        int columns = app.getGridWidth() / (getPosterPixels() + app.getPosterSpacing());
        return new GridLayoutManager(activity, Math.max(columns, 1));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.poster_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Held final so the click listener opens the movie bound at this position.
        final Movie movie = movies.get(position);
        ViewGroup.LayoutParams params = holder.poster.getLayoutParams();
        params.width = getPosterPixels();
        // Height follows width by the poster ratio. For example, 450 pixels at a ratio of 1.5
        // gives 675.
        params.height = (int) (params.width * app.getPosterRatio());
        holder.poster.setLayoutParams(params);

        // The image is requested at the app's poster width, which is separate from the cell size
        // set above.
        loadImage(activity, movie.getPosterPath(), app.getPosterSize(), holder.poster);

        holder.poster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title goes with the fragment, and the tests find the fragment by that title.
                activity.showFragment(DetailsFragment.newInstance(movie.getJson()), movie.getTitle(), true);
            }
        });

        // Binding the last cell is the paging trigger, so reaching the end of the list asks the
        // activity for the next page.
        if (position == movies.size() - 1) {
            activity.fetchNextPage();
        }
    }

    @Override
    public int getItemCount() {
        return movies.size();
    }
}
