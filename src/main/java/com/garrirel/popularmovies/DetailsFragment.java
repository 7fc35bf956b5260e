/*
 * Shows one movie's details from the JSON passed in through newInstance and keeps its favourite
 * state in step with the favourite_movies table. onCreateView binds the views and fills in the
 * fixed facts. It then reads any stored row for the movie to set the favourite flag and show the
 * stored reviews, and, when online, starts two FetchDetailsTask jobs, one for videos and one for
 * reviews. Their answers arrive in onResult(String[]), which rebuilds the trailer or review rows
 * and, for a favourite, writes the fresh data back with a FavouriteUpdateTask. The favourite
 * button starts the same task, and onResult(Boolean) takes the reported state, relabels the button
 * and may start ServiceSaveImages.
 */
package com.garrirel.popularmovies;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrirel.popularmovies.data.MovieUris;
import com.garrirel.popularmovies.service.ServiceSaveImages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * Details of one movie, handed over as its JSON: images, facts, trailers, reviews and the
 * favourite control. A favourite keeps its stored reviews for offline use, and they are updated
 * whenever its details are fetched again.
 */
public class DetailsFragment extends Fragment
        implements FetchDetailsTask.DetailsCallback, FavouriteUpdateTask.FavouriteCallback {

    /**
     * Set in onCreateView and read by onResume and onResult, which rely on onCreateView having run
     * first in the fragment lifecycle.
     */
    private PopularMovies app;
    /**
     * Built from the movie_json argument in onCreateView. Its reviews JSON is replaced by stored
     * or fetched reviews, and its content values are what FavouriteUpdateTask is given.
     */
    private Movie movie;
    /**
     * True only once a favourite_movies row for this tmdb_id has been found, or after
     * onResult(Boolean) reports it. It chooses the button's look and whether fetched reviews are
     * written back.
     */
    private boolean favourite = false;

    /**
     * Filled by ButterKnife.bind in onCreateView through DetailsFragment_ViewBinding, which also
     * clears them on unbind. They are not private so that class can assign them.
     */
    @BindView(R.id.ivBackdrop) ImageView ivBackdrop;
    @BindView(R.id.ivPoster) ImageView ivPoster;
    @BindView(R.id.tvTitle) TextView tvTitle;
    @BindView(R.id.tvReleaseDate) TextView tvReleaseDate;
    @BindView(R.id.tvRating) TextView tvRating;
    @BindView(R.id.tvOverview) TextView tvOverview;
    @BindView(R.id.btnFavourite) Button btnFavourite;
    @BindView(R.id.llTrailers) LinearLayout llTrailers;
    @BindView(R.id.llReviews) LinearLayout llReviews;

    /**
     * Stores the JSON under the movie_json key that onCreateView reads back. Fragment arguments
     * are kept when the framework recreates the fragment.
     */
    public static DetailsFragment newInstance(String movieJson) {
        DetailsFragment instance = new DetailsFragment();
        Bundle args = new Bundle();
        args.putString("movie_json", movieJson);
        instance.setArguments(args);

        return instance;
    }

    /**
     * Mirrors the favourite field in the button: the remove text and colour when it is a
     * favourite, otherwise the add ones. It must run only after the views are bound.
     */
    private void showFavourite() {
        btnFavourite.setText(favourite ? R.string.favourite_remove : R.string.favourite_add);
        btnFavourite.setBackgroundColor(getResources().getColor(
                favourite ? R.color.colorFavouriteRemove : R.color.colorFavouriteAdd));
    }

    /**
     * Appends a row padded by the gap_m dimension on all four sides and returns it, so
     * showTrailers can attach a click listener.
     */
    private TextView addRow(LinearLayout parent, String text) {
        final int gap = getResources().getDimensionPixelSize(R.dimen.gap_m);
        TextView row = new TextView(getActivity());
        row.setPadding(gap, gap, gap, gap);
        row.setText(text);
        parent.addView(row);

        return row;
    }

    /**
     * Replaces the review rows with one row per entry of the results array, each formatted from
     * author and content. Clearing first keeps the stored reviews shown in onCreateView from being
     * doubled when fetched ones arrive. A parse failure or a missing field stops the loop and
     * keeps the rows already added.
     */
    private void showReviews(String reviewsJson) {
        llReviews.removeAllViews();
        try {
            JSONArray results = new JSONObject(reviewsJson).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                addRow(llReviews, getString(R.string.format_review, results.getJSONObject(i).getString("author"),
                        results.getJSONObject(i).getString("content")));
            }
        } catch (JSONException | NullPointerException e) {
            // No reviews to show.
        }
    }

    /**
     * Builds the trailer rows the same way: each entry's name becomes a row, and its key becomes
     * the address that a tap opens. The key is read into a final local so the anonymous listener
     * can capture it.
     */
    private void showTrailers(String videosJson) {
        llTrailers.removeAllViews();
        try {
            JSONArray results = new JSONObject(videosJson).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                final String key = results.getJSONObject(i).getString("key");
                TextView trailer = addRow(llTrailers,
                        getString(R.string.format_trailer, results.getJSONObject(i).getString("name")));
                trailer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_VIEW lets the system choose the app or browser that opens the
                        // video page for this key.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + key)));
                    }
                });
            }
        } catch (JSONException e) {
            // No trailers to show.
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_details, container, false);

        ButterKnife.bind(this, view);

        // PopularMovies supplies the screen measurements and image widths used below.
        app = (PopularMovies) getActivity().getApplication();
        movie = new Movie(getArguments().getString("movie_json"));

        // Sets the backdrop height before loading, so the box already has its final size. For
        // example, a detail width of 1080 pixels and a ratio of 0.5625 give 607.5, which the cast
        // truncates to 607.
        ivBackdrop.getLayoutParams().height = (int) (app.getDetailWidth() * app.getDetailRatio());
        // The backdrop loads at the detail width and the poster at the poster width. loadImage
        // prefers a saved file when saving images is on.
        PosterAdapter.loadImage(getActivity(), movie.getBackdropPath(), app.getDetailSize(), ivBackdrop);
        PosterAdapter.loadImage(getActivity(), movie.getPosterPath(), app.getPosterSize(), ivPoster);
        tvTitle.setText(movie.getTitle());
        tvReleaseDate.setText(movie.getFormattedReleaseDate());
        tvRating.setText(getString(R.string.format_rating, movie.getVoteAverage(), movie.getVoteCount()));
        tvOverview.setText(movie.getOverview());

        // A stored favourite shows its stored reviews until fresh ones arrive.
        Cursor cursor = getActivity().getContentResolver().query(MovieUris.buildContentUri("favourite_movies"),
                new String[] {"reviews_json"}, "tmdb_id = ?", new String[] {movie.getTmdbId() + ""}, null);
        // The resolver may return null. In that case the lookup is skipped and the movie stays a
        // non-favourite.
        if (cursor != null) {
            // Only the first matching row counts. Its single column is reviews_json, which is kept
            // on the movie and shown until fetched reviews replace it.
            if (cursor.moveToFirst()) {
                favourite = true;
                movie.setReviewsJson(cursor.getString(0));
                showReviews(movie.getReviewsJson());
            }
            // The cursor is closed whether or not a row matched.
            cursor.close();
        }
        // Runs after the lookup, so the button starts with the stored state.
        showFavourite();

        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads favourite at click time and passes it as the task's single
                // Boolean. The answer comes back through onResult(Boolean).
                new FavouriteUpdateTask(DetailsFragment.this, getActivity(), movie.getContentValues(),
                        movie.getTmdbId()).execute(new Boolean[] {favourite});
            }
        });

        // Offline, neither fetch starts, so a favourite keeps showing its stored reviews and no
        // trailers are listed.
        if (MovieUtils.isOnline(getActivity())) {
            // The two tasks answer separately through onResult(String[]) and may arrive in either
            // order.
            new FetchDetailsTask(this).execute("videos", movie.getTmdbId() + "");
            new FetchDetailsTask(this).execute("reviews", movie.getTmdbId() + "");
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The activity title becomes the movie title only in single-pane mode.
        if (!app.isTwoPane()) {
            getActivity().setTitle(movie.getTitle());
        }
    }

    @Override
    public void onResult(String[] result) {
        // A null result comes from a failed fetch. A null view means this fragment's view is gone,
        // so touching the bound fields must be avoided.
        if (result == null || getView() == null) {
            return;
        }

        // result[0] is the kind passed to execute and result[1] is its JSON. Any kind other than
        // videos is handled as reviews.
        if ("videos".equals(result[0])) {
            showTrailers(result[1]);
        } else {
            // The fresh reviews are set on the movie first, so the getContentValues call below is
            // built after the change.
            movie.setReviewsJson(result[1]);
            showReviews(result[1]);

            // Update the stored data and reviews of a favourite.
            if (favourite) {
                // Starts the task with no Boolean, whereas the button passes the current flag.
                new FavouriteUpdateTask(this, getActivity(), movie.getContentValues(), movie.getTmdbId())
                        .execute(new Boolean[0]);
            }
        }
    }

    @Override
    public void onResult(Boolean result) {
        if (result == null || getView() == null) {
            return;
        }

        // The reported answer becomes the state, so the button shows what the task returned, not
        // what was asked for.
        favourite = result;
        showFavourite();

        // Images are saved only when the movie is now a favourite and the save-images setting is
        // on. The service gets both image names and the poster and detail widths that are used on
        // screen.
        if (favourite && app.isSaveImages()) {
            Intent intent = new Intent(getActivity(), ServiceSaveImages.class);
            intent.putExtra("poster_name", movie.getPosterPath());
            intent.putExtra("backdrop_name", movie.getBackdropPath());
            intent.putExtra("poster_width", app.getPosterSize());
            intent.putExtra("backdrop_width", app.getDetailSize());
            getActivity().startService(intent);
        }
    }
}
