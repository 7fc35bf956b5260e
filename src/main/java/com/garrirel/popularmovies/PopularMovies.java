/*
 * Holds display facts and derived layout sizes for the whole app, along with the poster adapter
 * that the activity and fragment share. MainActivity sets the display metrics, the orientation and
 * the two-pane flag, then calls computeLayout to split the screen width between the grid and the
 * detail pane. It then calls updateSizeIndexes to pick poster and detail sizes from the MovieUtils
 * width tables. The size and ratio getters read those tables at the chosen indexes.
 */
package com.garrirel.popularmovies;

import android.app.Application;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

public class PopularMovies extends Application {

    private boolean twoPane = false;
    private boolean saveImages;
    private boolean landscape;
    private DisplayMetrics displayMetrics;
    /**
     * Indexes into the MovieUtils poster and detail size tables.
     */
    private int posterSizeIndex = 2;
    private int detailSizeIndex = 4;
    private int posterSpacing;
    private int gridWidth;
    private int detailWidth;
    /**
     * Created in MainActivity.onCreate and cleared in its onDestroy, so it is null outside that
     * span.
     */
    public PosterAdapter posterAdapter;

    /**
     * Takes the first index whose width exceeds the wanted size, then steps back by
     * imageQuality, clamped at 0. For example, first wider index 3 with imageQuality 1 gives
     * 2. If no entry is wider, the previous index is kept.
     */
    void updateSizeIndexes(final int imageQuality) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The preference value is in dp and is scaled to pixels by density: 150 dp at density 2.0
        // gives 300 px.
        final int posterSize = (int) (
            Integer.parseInt(sharedPreferences.getString(
                getString(R.string.pref_poster_size_key),
                getString(R.string.pref_poster_size_default)
            )) * this.displayMetrics.density
        );

        for (int i = 0; i < MovieUtils.posterWidths.length; i++) {
            if (MovieUtils.posterWidths[i] - posterSize <= 0) {
                continue;
            }

            if (i - imageQuality > 0) {
                posterSizeIndex = i - imageQuality;
            } else {
                posterSizeIndex = 0;
            }

            break;
        }

        // In two-pane mode the detail size is matched against detailWidth from computeLayout, so
        // computeLayout must run first. Otherwise it is matched against heightPixels in landscape
        // and widthPixels in portrait.
        final int screenSize = landscape ? displayMetrics.heightPixels : displayMetrics.widthPixels;

        for (int i = 0; i < MovieUtils.detailWidths.length; i++) {
            if (MovieUtils.detailWidths[i] - (twoPane ? detailWidth : screenSize) <= 0) {
                continue;
            }

            if (i - imageQuality > 0) {
                detailSizeIndex = i - imageQuality;
            } else {
                detailSizeIndex = 0;
            }

            break;
        }
    }

    public void setDisplayMetrics(final DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    public void setTwoPane(final boolean twoPane) {
        this.twoPane = twoPane;
    }

    public boolean isTwoPane() {
        return this.twoPane;
    }

    public void setLandscape(final boolean landscape) {
        this.landscape = landscape;
    }

    public boolean isLandscape() {
        return this.landscape;
    }

    public void setSaveImages(final boolean saveImages) {
        this.saveImages = saveImages;
    }

    public boolean isSaveImages() {
        return this.saveImages;
    }

    int getPosterSpacing() {
        return this.posterSpacing;
    }

    int getGridWidth() {
        return this.gridWidth;
    }

    int getDetailWidth() {
        return this.detailWidth;
    }

    float getDensity() {
        return this.displayMetrics.density;
    }

    int getHeightPixels() {
        return this.displayMetrics.heightPixels;
    }

    public int getPosterSize() {
        return MovieUtils.posterWidths[posterSizeIndex];
    }

    public int getDetailSize() {
        return MovieUtils.detailWidths[detailSizeIndex];
    }

    /**
     * Height divided by width of the chosen poster entry; the float cast keeps the fraction.
     */
    float getPosterRatio() {
        return (float) MovieUtils.posterHeights[posterSizeIndex] / MovieUtils.posterWidths[posterSizeIndex];
    }

    float getDetailRatio() {
        return (float) MovieUtils.detailHeights[detailSizeIndex] / MovieUtils.detailWidths[detailSizeIndex];
    }

    void computeLayout() {
        // half_poster_spacing is doubled to give the full spacing in pixels.
        this.posterSpacing = (int) (getResources().getDimension(R.dimen.half_poster_spacing) * 2);

        if (twoPane) {
            if (landscape) {
                float fm = getResources().getInteger(R.integer.parts_fm);

                float fd = getResources().getInteger(R.integer.parts_fd);

                // In landscape two-pane mode the grid gets fm parts out of fm plus fd. For
                // example, with 1 and 2 parts on an 1800 px wide screen, the grid gets 600 px.
                this.gridWidth = (int) (fm * (this.displayMetrics.widthPixels / (fd + fm)));
            } else {
                // In portrait two-pane mode the grid is one default-size poster wide, converted to
                // pixels, plus spacing on both sides.
                this.gridWidth = (int) (Integer.parseInt(getString(R.string.pref_poster_size_default)) *
                        this.displayMetrics.density) + this.posterSpacing * 2;
            }

            // The detail pane takes whatever width the grid leaves.
            this.detailWidth = this.displayMetrics.widthPixels - this.gridWidth;
        } else {
            // In one-pane mode the grid and the detail view both use the full width.
            this.gridWidth = this.displayMetrics.widthPixels;
            this.detailWidth = this.gridWidth;
        }
    }

    /**
     * Needs posterAdapter to be set, and installs a fresh layout manager created by it.
     */
    public void refreshLayoutManager() {
        posterAdapter.recyclerView.setLayoutManager(posterAdapter.createLayoutManager());
    }
}
