/*
 * Checks the sizing rules of the PopularMovies application object and Movie's JSON parsing without
 * starting an activity. The screen helper sets display metrics and pane flags and then calls
 * computeLayout, which must run before the width getters or updateSizeIndexes are read; the
 * expected numbers below are worked from that layout. updateSizeIndexes picks poster and detail
 * image widths from the layout and a quality index, higher indexes stepping down to smaller
 * images. The Movie tests cover the id, image paths losing their leading slash, missing fields,
 * content values, invalid JSON and date formatting under a fixed UK locale.
 */
package com.garrirel.popularmovies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

/**
 * The layout and parsing rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class RulesTest {

    /**
     * The cast holds only while Robolectric's application is a PopularMovies; each screen call
     * overwrites the layout state kept on it.
     */
    private final PopularMovies app = (PopularMovies) RuntimeEnvironment.getApplication();

    private void screen(int width, int height, float density, boolean twoPane, boolean landscape) {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = width;
        metrics.heightPixels = height;
        metrics.density = density;
        app.setDisplayMetrics(metrics);
        app.setTwoPane(twoPane);
        app.setLandscape(landscape);
        // computeLayout comes last, after every input it reads has been set.
        app.computeLayout();
    }

    @Test
    public void computeLayoutSplitsTwoPaneWidths() {
        // Two pane at 1000 px: the grid takes 400 and the detail gets the remaining 600.
        screen(1000, 600, 1, true, true);
        assertEquals(400, app.getGridWidth());
        assertEquals(600, app.getDetailWidth());

        screen(800, 1280, 2, true, false);
        // At density 2 the grid is 300 px of posters plus two spacings, and the detail takes what
        // is left of 800.
        assertEquals(300 + 2 * app.getPosterSpacing(), app.getGridWidth());
        assertEquals(800 - app.getGridWidth(), app.getDetailWidth());

        screen(1080, 1920, 2, false, false);
        // In single pane both grid and detail span the full 1080 px.
        assertEquals(1080, app.getGridWidth());
        assertEquals(1080, app.getDetailWidth());
    }

    @Test
    public void updateSizeIndexesPicksFirstWiderImageLessImageQuality() {
        // Poster size 150 dp at density 2 is 300 px: 342 is the first wider poster width.
        screen(1080, 1920, 2, false, false);
        // Index 0 keeps the best fit: a 1280 detail image for the 1080 px width, with a
        // height-over-width ratio of 9/16, or 0.5625.
        app.updateSizeIndexes(0);
        assertEquals(342, app.getPosterSize());
        assertEquals(1280, app.getDetailSize());
        assertEquals(0.5625f, app.getDetailRatio(), 0.001f);
        // Each higher index steps down one size, poster 342 to 185 and detail 1280 to 780; 1.5 is
        // the 3:2 poster ratio.
        app.updateSizeIndexes(1);
        assertEquals(185, app.getPosterSize());
        assertEquals(780, app.getDetailSize());
        assertEquals(1.5f, app.getPosterRatio(), 0.01f);
        // An index past the end of the sizes stops at the smallest poster, 92.
        app.updateSizeIndexes(9);
        assertEquals(92, app.getPosterSize());

        // Single pane landscape measures the details against the portrait width.
        screen(1920, 700, 2, false, true);
        app.updateSizeIndexes(0);
        // Although the screen is 1920 wide, measuring against 700 yields 780 rather than 1280.
        assertEquals(780, app.getDetailSize());

        // Two pane measures against the detail width.
        screen(1000, 600, 2, true, true);
        app.updateSizeIndexes(0);
        // The two-pane detail width is narrower than the full screen, so the smaller 780 is
        // picked.
        assertEquals(780, app.getDetailSize());
    }

    @Test
    public void movieParsesTmdbJson() {
        // poster_path loses its leading slash, and a missing backdrop_path reads as null.
        Movie movie = new Movie("{\"id\":7,\"title\":\"T\",\"poster_path\":\"/p.jpg\",\"vote_average\":7.5}");
        assertEquals(7, movie.getTmdbId());
        assertEquals("p.jpg", movie.getPosterPath());
        assertNull(movie.getBackdropPath());
        assertEquals(7.5, movie.getVoteAverage(), 0);
        // The content values carry the id under tmdb_id.
        assertEquals("7", movie.getContentValues().getAsString("tmdb_id"));

        Movie noPoster = new Movie("{\"id\":8,\"title\":\"T\"}");
        // Without a poster_path the movie gives no content values at all.
        assertTrue(noPoster.getContentValues().size() == 0);
        // Unparseable input leaves getJson null rather than throwing from the constructor.
        assertNull(new Movie("not json").getJson());
    }

    @Test
    public void formattedReleaseDateFallsBackToYear() {
        // The default locale is fixed so the month name and day-month order are predictable.
        Locale.setDefault(Locale.UK);
        assertEquals("04 May 2016", new Movie("{\"id\":1,\"title\":\"T\",\"poster_path\":\"p\",\"release_date\":\"2016-05-04\"}")
                .getFormattedReleaseDate());
        // A year alone, or a date with month 00, falls back to just the year; an empty date gives
        // null.
        assertEquals("2016", new Movie("{\"id\":1,\"title\":\"T\",\"poster_path\":\"p\",\"release_date\":\"2016\"}")
                .getFormattedReleaseDate());
        assertEquals("2016", new Movie("{\"id\":1,\"title\":\"T\",\"poster_path\":\"p\",\"release_date\":\"2016-00-04\"}")
                .getFormattedReleaseDate());
        assertNull(new Movie("{\"id\":1,\"title\":\"T\",\"poster_path\":\"p\",\"release_date\":\"\"}")
                .getFormattedReleaseDate());
    }
}
