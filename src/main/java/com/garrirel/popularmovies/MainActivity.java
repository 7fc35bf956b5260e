/*
 * Hosts the poster grid and keeps its paged movie data in step with the sort chosen in
 * MainFragment. fetchPage starts ServiceFetch with a sort index and a page number. fetchReceiver
 * takes the JSON pages that arrive on the local service_broadcast and hands them to the shared
 * PosterAdapter, either to the visible list or to the cached list of another sort. While offline,
 * a yellow message bar is added to the layout and a handler retries the connection every five
 * seconds. The sort index, the page numbers and the cached JSON for sorts 0 and 1 survive
 * recreation through the saved state.
 */
package com.garrirel.popularmovies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.garrirel.popularmovies.service.ServiceDeleteImages;
import com.garrirel.popularmovies.service.ServiceFetch;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private PopularMovies app;
    private LinearLayout containerLayout;
    private LinearLayout messageLayout;
    private ImageView messageImage;
    private TextView messageText;
    /**
     * Last requested page for each sort index. fetchPage refuses on favourites, so it never
     * changes entry 2. A value of 1 tells fetchReceiver to drop that sort's cached pages before
     * adding the new one.
     */
    private final int[] pageNumbers = new int[] {1, 1, 1};
    /**
     * Current spinner position, written by MainFragment. Positions 0 and 1 are fetched and cached,
     * and 2 selects favourites.
     */
    int sortIndex = 0;
    /**
     * Posts the delayed connection checks scheduled by showOfflineMessage.
     */
    private final Handler retryHandler = new Handler();

    /**
     * Broadcasts without a data_json extra are ignored. Any broadcast that has one clears the
     * message bar, even when the JSON itself is null. A missing spinner_index is read as the
     * current sort.
     */
    private final BroadcastReceiver fetchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("data_json")) {
                String json = intent.getStringExtra("data_json");
                int sort = intent.getIntExtra("spinner_index", sortIndex);

                removeMessage();

                if (json != null && sort != sortIndex) {
                    // A page fetched for a sort no longer shown is kept under that sort.
                    if (pageNumbers[sort] == 1) {
                        // pageNumbers holds 1 here only after fetchPage(1), so a fresh first page
                        // replaces the older cached pages instead of extending them.
                        app.posterAdapter.jsonLists[sort].clear();
                    }

                    app.posterAdapter.jsonLists[sort].add(json);
                } else if (json != null && !isFavouriteSelected()) {
                    // Page 1 starts the list over. For example, when refreshList finds no cache
                    // and calls fetchPage(1), the cleared list ends up holding just this page.
                    if (pageNumbers[sortIndex] == 1) {
                        clearCurrentPages();
                    }

                    app.posterAdapter.addJson(json);
                }
            }
        }
    };

    /**
     * Adds the fragment under a tag equal to its title, and does nothing if a fragment with that
     * tag already exists, so repeated menu taps do not stack copies. When requested, the back
     * stack entry gets the same title as its name, and onBackPressed reads it back as the toolbar
     * title.
     */
    void showFragment(Fragment fragment, String title, boolean addToBackStack) {
        if (getSupportFragmentManager().findFragmentByTag(title) == null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

            trans.add(R.id.fragmentContainer, fragment, title);

            if (addToBackStack) {
                trans.addToBackStack(title);
            }

            trans.commit();
        }
    }

    /**
     * Ignores null or empty text. Otherwise the bar uses the extra-small text size and the
     * smallest gap as padding.
     */
    private void showMessage(final String message, final int imageId) {
        if (message != null && !"".equals(message)) {
            showMessageWithSize(
                message,
                imageId,
                getResources().getDimension(R.dimen.text_size_xs),
                (int) getResources().getDimension(R.dimen.gap_xxs)
            );
        }
    }

    /**
     * Any bar already shown is removed first, because buildMessageView skips building while an old
     * bar that still holds its image is attached. The new bar is yellow and is inserted at index
     * 0, above the rest of the container.
     */
    private void showMessageWithSize(
            final String message,
            final int imageId,
            final float textSize,
            final int padding) {

        removeMessage();

        buildMessageView(message, imageId, textSize, padding, Color.YELLOW, 0);
    }

    private void buildMessageView(
            final String message,
            final int imageId,
            final float textSize,
            final int padding,
            final int backgroundColor,
            final int position) {

        // In two-pane layouts the bar goes into the spinner's parent, and in one-pane layouts into
        // llFragmentMain. If the chosen container is not in the current layout, nothing is shown.
        if (app.isTwoPane()) {
            containerLayout = (LinearLayout) findViewById(R.id.spnSort).getParent();
        } else {
            containerLayout = findViewById(R.id.llFragmentMain);
        }

        // A bar that still holds its image counts as already shown, so no second bar is built.
        if (containerLayout != null &&
                (messageLayout == null || messageLayout.indexOfChild(messageImage) == -1)) {

            ViewGroup.LayoutParams fullParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );

            ViewGroup.LayoutParams wrapParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );

            messageLayout = new LinearLayout(this);
            messageLayout.setBackgroundColor(backgroundColor);
            messageLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            messageLayout.setLayoutParams(fullParams);
            messageLayout.setOrientation(LinearLayout.HORIZONTAL);

            if (messageText == null || messageLayout.indexOfChild(messageText) == -1) {
                messageText = new TextView(this);
                messageText.setLayoutParams(wrapParams);
                messageText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

                // A padding of -1 selects the larger resource gaps, with a smaller right side. Any
                // other value is used on all four sides.
                if (padding == -1) {
                    messageText.setPadding(
                            (int) getResources().getDimension(R.dimen.gap_l),
                            (int) getResources().getDimension(R.dimen.gap_l),
                            (int) getResources().getDimension(R.dimen.gap_m),
                            (int) getResources().getDimension(R.dimen.gap_l)
                    );
                } else {
                    messageText.setPadding(padding, padding, padding, padding);
                }

                // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from
                // being scaled a second time.
                messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                messageText.setTextColor(Color.BLACK);

                messageText.setText(message);
                messageLayout.addView(messageText);
            }

            // An image id of 0, as passed by showOfflineMessage, gives a text-only bar.
            if (imageId > 0 && (messageImage == null || messageLayout.indexOfChild(messageImage) == -1)) {
                messageImage = new ImageView(this);
                messageImage.setLayoutParams(wrapParams);

                messageImage.setImageResource(imageId);

                // The icon is decoded square at the text size plus padding on both sides plus one
                // pixel. For example, a 30 px text size with padding 4 gives 39 px.
                Glide.with(getApplicationContext()).load(Integer.valueOf(imageId)).asBitmap().override(
                    (int) (textSize + padding * 2) + 1, (int) (textSize + padding * 2) + 1
                ).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(messageImage);

                messageLayout.addView(messageImage);
            }

            containerLayout.addView(messageLayout, position);
        }
    }

    /**
     * Runs from the retry runnable. When online it reloads the list, but removes the bar at once
     * only on favourites or when cached pages exist; otherwise the bar stays until fetchReceiver
     * gets a page. When still offline, showOfflineMessage schedules the next attempt.
     */
    private void checkConnectionAndLoad() {
        if (MovieUtils.isOnline(this)) {
            refreshList();

            if (isFavouriteSelected() || hasCachedPages()) {
                removeMessage();
            }
        } else {
            showOfflineMessage();
        }
    }

    /**
     * Drops only the current sort's cached JSON pages; the other sorts keep theirs.
     */
    private void clearCurrentPages() {
        app.posterAdapter.jsonLists[sortIndex].clear();
    }

    /**
     * An optional first argument replaces the default test, which shows the bar only when
     * favourites is not selected, so passing true forces the bar. When no bar is shown, no retry
     * is scheduled either.
     */
    void showOfflineMessage(boolean... overrideFavourite) {
        boolean checkFavourite = overrideFavourite.length > 0 ? overrideFavourite[0] : !isFavouriteSelected();

        if (checkFavourite) {
            showMessage(getString(R.string.message_offline), 0);

            // Each retry that still finds the device offline comes back here and schedules the
            // next one, five seconds later. onDestroy drops a retry still waiting.

            // Retry the connection check after a delay.
            retryHandler.postDelayed(new Runnable() {
                public void run() {
                    checkConnectionAndLoad();
                }
            }, 5000);
        }
    }

    /**
     * Does nothing when offline or on favourites. The page number is recorded before the service
     * starts, so fetchReceiver can tell a first page, which resets the cache, from a later one.
     */
    void fetchPage(int page_number) {
        if (MovieUtils.isOnline(this) && !isFavouriteSelected()) {
            pageNumbers[sortIndex] = page_number;

            Intent intent = new Intent(this, ServiceFetch.class);

            intent.putExtra("spinner_index", sortIndex);
            intent.putExtra("page_number", page_number);

            startService(intent);
        }
    }

    /**
     * Requests the page after the last one asked for: with page 3 recorded, it calls fetchPage(4).
     */
    void fetchNextPage() {
        fetchPage(pageNumbers[sortIndex] + 1);
    }

    /**
     * Keeps the grid in place by reading its pixel offset before reloading, then jumping to the
     * top and scrolling down by that offset. When a fetched sort has no cached pages, the items
     * are reset, page 1 is requested and the method returns before the scroll step.
     */
    void refreshList() {
        int scrollOffset = app.posterAdapter.recyclerView.computeVerticalScrollOffset();

        if (isFavouriteSelected()) {
            app.posterAdapter.loadFavourites();
        } else if (!hasCachedPages()) {
            app.posterAdapter.resetItems();
            fetchPage(1);
            return;
        } else {
            restoreCachedPages();
        }

        app.posterAdapter.recyclerView.scrollToPosition(0);
        app.posterAdapter.recyclerView.scrollBy(0, scrollOffset);
    }

    /**
     * Detaches the text, the image and the bar and nulls each field, so buildMessageView starts
     * from nothing. containerLayout is cleared even when no bar was attached, and it is looked up
     * again on the next build.
     */
    void removeMessage() {
        if (containerLayout != null) {
            if (messageLayout != null && containerLayout.indexOfChild(messageLayout) != -1) {
                if (messageText != null && messageLayout.indexOfChild(messageText) != -1) {
                    messageLayout.removeView(messageText); messageText = null;
                }

                if (messageImage != null && messageLayout.indexOfChild(messageImage) != -1) {
                    messageLayout.removeView(messageImage); messageImage = null;
                }

                containerLayout.removeView(messageLayout); messageLayout = null;
            }

            containerLayout = null;
        }
    }

    /**
     * Spinner position 2 is the favourites list.
     */
    boolean isFavouriteSelected() {
        return sortIndex == 2;
    }

    /**
     * True when the current sort has at least one JSON page stored.
     */
    boolean hasCachedPages() {
        return app.posterAdapter.jsonLists[sortIndex].size() > 0;
    }

    void restoreCachedPages() {
        app.posterAdapter.addJsons(app.posterAdapter.jsonLists[sortIndex]);
    }

    @Override
    public void onBackPressed() {
        // The title is set after super pops the back stack, using the count that remains. In
        // one-pane mode with entries left, it becomes the top entry's name, which showFragment set
        // to the fragment title. In two-pane mode with entries left, the title is not changed.
        super.onBackPressed();

        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();

        if (backStackCount == 0) {
            setTitle(getString(R.string.app_name));
        } else if (!app.isTwoPane()) {
            try {
                setTitle(getSupportFragmentManager().getBackStackEntryAt(backStackCount - 1).getName());
            } catch (IndexOutOfBoundsException ex) {
                setTitle(getString(R.string.title_details));
            }
        }
    }

    /**
     * Order matters: display metrics, orientation and two-pane flag must be set before
     * computeLayout and updateSizeIndexes read them. The adapter is created only after the size
     * index is known.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // With readAgain false, the XML defaults are written only the first time, so values the
        // user already chose are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        app = (PopularMovies) getApplication();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        app.setSaveImages(sharedPreferences.getBoolean(getString(R.string.pref_save_images_key), true));

        // Stored as a string. The number is subtracted from the size index in updateSizeIndexes, and
        // a non-numeric value throws NumberFormatException.
        final int imageQuality = Integer.parseInt(sharedPreferences.getString(
            getString(R.string.pref_image_quality_key),
            getString(R.string.pref_image_quality_default)
        ));

        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        app.setDisplayMetrics(displayMetrics);
        app.setLandscape(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        View fragmentMain = findViewById(R.id.fragmentMain);

        // Only the two-pane layout contains fragmentMain. In the one-pane layout, MainFragment is
        // added to fragmentContainer only on a fresh start, because after recreation the fragment
        // manager restores it.
        if (fragmentMain != null) {
            app.setTwoPane(true);
        } else {
            app.setTwoPane(false);
            View fragmentContainer = findViewById(R.id.fragmentContainer);

            if (fragmentContainer != null && savedInstanceState == null) {
                showFragment(MainFragment.newInstance(), getString(R.string.app_name), false);
            }
        }

        app.computeLayout();

        // In two-pane mode the grid fragment is narrowed to the gridWidth that computeLayout
        // worked out.
        if (app.isTwoPane()) {
            Fragment current = getSupportFragmentManager().findFragmentByTag(getString(R.string.app_name));

            if (current != null) {
                View view = current.getView();

                if (view != null) {
                    ViewGroup.LayoutParams lParams = current.getView().getLayoutParams();
                    lParams.width = app.getGridWidth();
                    view.setLayoutParams(lParams);
                }
            }
        }

        app.updateSizeIndexes(imageQuality);
        app.posterAdapter = new PosterAdapter(this);

        // Only lists 0 and 1 and their page numbers are restored, because favourites have no saved
        // JSON.
        if (savedInstanceState != null) {
            sortIndex = savedInstanceState.getInt(
                "spinner_index", 0
            );

            pageNumbers[0] = savedInstanceState.getInt("page_popular", 1);
            pageNumbers[1] = savedInstanceState.getInt("page_top_rated", 1);

            ArrayList<String> popularJsons = savedInstanceState.getStringArrayList("popular_jsons");
            if (popularJsons != null) {
                app.posterAdapter.jsonLists[0].addAll(popularJsons);
            }

            ArrayList<String> topRatedJsons = savedInstanceState.getStringArrayList("top_rated_jsons");
            if (topRatedJsons != null) {
                app.posterAdapter.jsonLists[1].addAll(topRatedJsons);
            }
        } else {
            // Only on a fresh start, ServiceDeleteImages is started with the save-images
            // preference as an extra.
            Intent deleteIntent = new Intent(this, ServiceDeleteImages.class);
            deleteIntent.putExtra(getString(R.string.pref_save_images_key), app.isSaveImages());
            startService(deleteIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        // The adapter was built with this activity, so the application-wide reference to it is
        // cleared here. Pending retries are removed so none runs after the activity is gone.
        app.posterAdapter = null;
        retryHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            showFragment(new SettingsFragment(), getString(R.string.title_settings), true);
            return true;
        } else if (id == R.id.action_about) {
            // Shows the TMDB attribution with its icon in a multi-line snackbar that stays until
            // Dismiss is tapped. The empty listener is enough, because tapping a snackbar action
            // dismisses the snackbar.
            final String tmdbAttrib = getString(R.string.tmdb_attribution);

            Snackbar snackbar = Snackbar.make(
                findViewById(android.R.id.content),
                tmdbAttrib,
                Snackbar.LENGTH_INDEFINITE
            );

            TextView tvSnackbar = snackbar.getView().findViewById(R.id.snackbar_text);
            tvSnackbar.setSingleLine(false);
            tvSnackbar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tmdb, 0, 0, 0);
            tvSnackbar.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(
                    R.dimen.snack_icon_padding));

            snackbar.setAction(getString(R.string.dismiss), new View.OnClickListener() {
                public void onClick(View v) {

                }
            });

            snackbar.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The receiver is registered only while the activity is resumed. Broadcasts sent while it
        // is paused reach nothing, so their pages are not added.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fetchReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(fetchReceiver, new IntentFilter("service_broadcast"));
        // Each resume reloads the grid from cached pages or favourites, or requests a fresh first
        // page.
        refreshList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Favourites and pageNumbers[2] are not saved. Sorts 0 and 1 keep their pages, so after
        // recreation refreshList can rebuild them without fetching.
        super.onSaveInstanceState(outState);
        outState.putInt("spinner_index", sortIndex);
        outState.putInt("page_popular", pageNumbers[0]);
        outState.putInt("page_top_rated", pageNumbers[1]);
        outState.putStringArrayList("popular_jsons", app.posterAdapter.jsonLists[0]);
        outState.putStringArrayList("top_rated_jsons", app.posterAdapter.jsonLists[1]);
    }
}
