/*
 * Robolectric tests that run MainActivity at a phone size and at one tablet size and check
 * behaviour that spans the app. They cover the settings summaries and their effect on the grid and
 * image width, the About snackbar, and the two-pane split of widths. Each test builds the activity
 * with setup() and calls Host.runServices so started work can finish before it asserts.
 */
package com.garrirel.popularmovies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.GridLayoutManager;
import android.widget.TextView;

import com.garrirel.popularmovies.service.ServiceDeleteImages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Settings, About and two pane, through MainActivity as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppTest {

    @Test
    public void settingsShowValuesAndPosterSizeLaysOutGridAgain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PopularMovies app = (PopularMovies) activity.getApplication();
        Host.runServices();
        // At the default poster size, the phone width fits two columns.
        assertEquals(2, ((GridLayoutManager) app.posterAdapter.recyclerView.getLayoutManager()).getSpanCount());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Host.runServices();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.title_settings));
        ListPreference posterSize = (ListPreference) settings.findPreference(activity.getString(R.string.pref_poster_size_key));
        ListPreference quality = (ListPreference) settings.findPreference(activity.getString(R.string.pref_image_quality_key));
        assertEquals("Medium", posterSize.getSummary().toString());
        assertEquals("High", quality.getSummary().toString());
        assertEquals("true", settings.findPreference(activity.getString(R.string.pref_save_images_key)).getSummary().toString());
        assertEquals("Settings", activity.getTitle().toString());

        // callChangeListener runs the preference listener as a user change would. The summary
        // becomes Small, and the smaller poster lets the grid fit three columns.
        posterSize.callChangeListener("100");
        assertEquals("Small", posterSize.getSummary().toString());
        assertEquals(3, ((GridLayoutManager) app.posterAdapter.recyclerView.getLayoutManager()).getSpanCount());

        Host.runServices();
        // The width is read after runServices, so the comparison starts from a settled value.
        int posterWidth = app.getPosterSize();
        // Lowering the image quality must give a smaller poster width and start
        // ServiceDeleteImages next.
        quality.callChangeListener("2");
        assertTrue(app.getPosterSize() < posterWidth);
        assertEquals(ServiceDeleteImages.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aboutShowsAttributionSnackbar() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Host.runServices();

        TextView text = activity.findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.tmdb_attribution), text.getText().toString());
        // Index 0 of getCompoundDrawables is the left drawable, so this checks that an icon sits
        // before the attribution text.
        assertNotNull(text.getCompoundDrawables()[0]);
        assertEquals("Dismiss", ((TextView) activity.findViewById(R.id.snackbar_action)).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp-port-mdpi")
    public void twoPaneShowsGridBesideDetails() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PopularMovies app = (PopularMovies) activity.getApplication();
        Host.runServices();

        assertTrue(app.isTwoPane());
        // The expected grid width is 150 plus twice 4, which is 158. The details container gets
        // the rest of the 800-wide screen, which is 642.
        assertEquals(150 + 2 * 4, app.getGridWidth());
        assertEquals(app.getGridWidth(), activity.findViewById(R.id.fragmentMain).getWidth());
        assertEquals(800 - app.getGridWidth(), activity.findViewById(R.id.fragmentContainer).getWidth());
    }
}
