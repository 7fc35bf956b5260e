/*
 * Robolectric tests of the details screen, run against the service started by Host.startStub. They
 * cover opening a movie from the grid, storing, refreshing and removing a favourite, saving and
 * later deleting its images, an image that fails to decode, and a movie with no backdrop. Details
 * and favourites load in background tasks, so the tests wait with Host.settle on a visible
 * condition instead of assuming a fixed order.
 */
package com.garrirel.popularmovies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Spinner;

import com.garrirel.popularmovies.data.MovieUris;
import com.garrirel.popularmovies.service.ServiceSaveImages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The details screen, favourites and offline images against the TMDb stand-in: jobs 4, 5 and 6.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class DetailsTest {

    // The stand-in's "The Quiet Harbor", third on the first popular page, with a trailer and a review.
    private static final int MOVIE_ID = 1666;
    /**
     * The same content URI the app uses, so the tests read and change the rows the app itself
     * stores.
     */
    private static final Uri FAVOURITES = MovieUris.buildContentUri("favourite_movies");

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        Host.startStub();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runServices();
    }

    private PosterAdapter adapter() {
        return ((PopularMovies) activity.getApplication()).posterAdapter;
    }

    private List<String> texts() {
        return Host.texts(activity.getWindow().getDecorView());
    }

    /**
     * Clicks the grid cell whose movie has MOVIE_ID, then waits until the fetched review row is
     * shown, so later steps see the screen after the reviews arrive. The fragment is found by the
     * movie title.
     */
    private DetailsFragment openDetails() throws Exception {
        for (int i = 0; i < adapter().movies.size(); i++) {
            if (adapter().movies.get(i).getTmdbId() == MOVIE_ID) {
                adapter().recyclerView.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        Host.settle(5000, () -> texts().contains("critic18:\nA fine film with a strong cast and a memorable score."));
        return (DetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("The Quiet Harbor");
    }

    /**
     * Waits for the button text rather than relying on the click alone, because the label changes
     * only when the task reports back.
     */
    private void toggleFavourite(DetailsFragment details, boolean expected) throws Exception {
        details.btnFavourite.performClick();
        String label = activity.getString(expected ? R.string.favourite_remove : R.string.favourite_add);
        Host.settle(5000, () -> label.equals(details.btnFavourite.getText().toString()));
    }

    /**
     * Returns null when the movie has no favourite row.
     */
    private String storedReviews() {
        Cursor cursor = activity.getContentResolver().query(FAVOURITES, new String[] {"reviews_json"},
                "tmdb_id = ?", new String[] {MOVIE_ID + ""}, null);
        String reviews = cursor.moveToFirst() ? cursor.getString(0) + "" : null;
        cursor.close();
        return reviews;
    }

    @Test
    public void posterTapShowsDetailsAndBackReturnsToGrid() throws Exception {
        openDetails();
        assertEquals("The Quiet Harbor", activity.getTitle().toString());
        List<String> texts = texts();
        // The expected date text comes from Movie itself, built from a minimal JSON with the same
        // date, so the check does not depend on the date format.
        assertTrue(texts.contains(new Movie("{\"id\":1,\"title\":\"T\",\"poster_path\":\"p\",\"release_date\":\"1991-01-19\"}")
                .getFormattedReleaseDate()));
        // Built with the same format resource and values that DetailsFragment uses for the rating
        // line.
        assertTrue(texts.contains(activity.getString(R.string.format_rating, 5.2, 1702)));
        assertTrue(texts.contains("A lighthouse keeper uncovers an old secret."));
        assertTrue(texts.contains("\u25B6 Official Trailer"));

        activity.onBackPressed();
        Host.runServices();
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        // Back pops the details fragment, which restores the app title and leaves an empty back
        // stack.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void favouriteIsStoredListedUpdatedAndRemoved() throws Exception {
        DetailsFragment details = openDetails();
        toggleFavourite(details, true);
        // Marking a favourite stores the reviews that were already fetched.
        assertTrue(storedReviews().contains("critic18"));
        assertEquals(activity.getString(R.string.favourite_remove), details.btnFavourite.getText().toString());

        // Every stored row's reviews are overwritten with an empty object before reopening. This
        // checks that reviews fetched for a favourite are written back.
        ContentValues stale = new ContentValues();
        stale.put("reviews_json", "{}");
        activity.getContentResolver().update(FAVOURITES, stale, null, null);
        activity.onBackPressed();
        openDetails();
        Host.settle(5000, () -> storedReviews().contains("critic18"));
        assertTrue(storedReviews().contains("critic18"));
        activity.onBackPressed();

        ((Spinner) activity.findViewById(R.id.spnSort)).setSelection(2);
        Host.runServices();
        assertEquals(1, adapter().getItemCount());
        assertEquals(MOVIE_ID, adapter().movies.get(0).getTmdbId());

        toggleFavourite(openDetails(), false);
        // Removing the favourite deletes its row, so storedReviews finds none.
        assertEquals(null, storedReviews());
    }

    @Test
    public void favouriteImagesAreSavedAndDeletedAtNextStartOnceUnmarked() throws Exception {
        DetailsFragment details = openDetails();
        toggleFavourite(details, true);
        Host.runServices();
        // The service saves files named p or b plus the id and .jpg in the app's images directory.
        File poster = new File(MovieUtils.getImageDirectory(activity), "p" + MOVIE_ID + ".jpg");
        File backdrop = new File(MovieUtils.getImageDirectory(activity), "b" + MOVIE_ID + ".jpg");
        assertTrue(poster.exists() && backdrop.exists());

        // A new launch while the movie is still a favourite must keep the files. After it is
        // unmarked, the next launch removes them.
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.runServices();
        assertTrue(poster.exists() && backdrop.exists());

        toggleFavourite(details, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.runServices();
        assertFalse(poster.exists() || backdrop.exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageThatDoesNotDecodeLeavesNoFile() throws Exception {
        // The stand-in's JSON page answers where an image was asked for.
        System.setProperty("tmdb.image.base", System.getProperty("tmdb.api.base") + "movie/popular?api_key=k&");
        Intent intent = new Intent(activity, ServiceSaveImages.class).putExtra("poster_name", "p" + MOVIE_ID + ".jpg");
        // handleIntent runs the service's work directly on the test thread, so the file check
        // below sees its outcome.
        Robolectric.buildIntentService(ServiceSaveImages.class, intent).create().handleIntent();
        assertFalse(new File(MovieUtils.getImageDirectory(activity), "p" + MOVIE_ID + ".jpg").exists());
    }

    @Test
    public void movieWithoutBackdropShowsTheRest() throws Exception {
        // The JSON has no backdrop_path, yet the overview and the title must still appear.
        activity.showFragment(DetailsFragment.newInstance(
                "{\"id\":2628,\"title\":\"No Backdrop\",\"poster_path\":\"/p2628.jpg\",\"overview\":\"Plain.\"}"),
                "No Backdrop", true);
        Host.runServices();
        assertTrue(texts().contains("Plain."));
        assertEquals("No Backdrop", activity.getTitle().toString());
    }
}
