/*
 * Robolectric tests of the poster grid, run against the service started by Host.startStub. They
 * cover the first page at launch, paging from the last cell, switching sorts, starting offline and
 * coming back online, a page that lands after a sort switch, recreation, and an empty broadcast.
 * Service work either runs in full through Host.runServices or, where order matters, by taking the
 * next started service intent and handling it directly. The main looper is then idled so the
 * results reach the adapter.
 */
package com.garrirel.popularmovies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The fetched grid against the TMDb stand-in: jobs 1, 2, 3, 7 and 11.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class GridTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startStub() throws Exception {
        // Every test starts the service, but launching is left to each test so some can change the
        // network first.
        Host.startStub();
    }

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.runServices();
    }

    private ConnectivityManager manager() {
        return (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Launches with no connection and returns the network to bring back. */
    private NetworkInfo launchOffline() throws Exception {
        // Keeps the current network so the test can restore it after running offline.
        NetworkInfo network = manager().getActiveNetworkInfo();
        shadowOf(manager()).setActiveNetworkInfo(null);
        launch();
        return network;
    }

    private PosterAdapter adapter() {
        return ((PopularMovies) activity.getApplication()).posterAdapter;
    }

    /**
     * Lists each shown movie's popularity, read from its raw JSON, or its vote average, so a test
     * can check the order of either sort.
     */
    private List<Double> shown(boolean popularity) throws Exception {
        List<Double> values = new ArrayList<>();
        for (Movie movie : adapter().movies) {
            values.add(popularity ? new org.json.JSONObject(movie.getJson()).optDouble("popularity") : movie.getVoteAverage());
        }
        return values;
    }

    /**
     * True when no value is larger than the one before it. Equal neighbours, and lists of zero or
     * one value, count as descending.
     */
    private static boolean descending(List<Double> values) {
        for (int i = 1; i < values.size(); i++) {
            if (values.get(i) > values.get(i - 1)) {
                return false;
            }
        }
        return true;
    }

    private void select(int position) throws Exception {
        ((Spinner) activity.findViewById(R.id.spnSort)).setSelection(position);
        Host.runServices();
    }

    /**
     * Returns the next service start recorded for the application, or null when there is none.
     */
    private Intent nextStartedService() {
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    @Test
    public void startShowsFirstPopularPage() throws Exception {
        launch();
        // One page gives 20 cells and one stored page for sort 0.
        assertEquals(20, adapter().getItemCount());
        assertTrue(descending(shown(true)));
        assertEquals(1, adapter().jsonLists[0].size());
    }

    @Test
    public void lastCellFetchesAndAppendsNextPage() throws Exception {
        launch();
        // Scrolling to cell 19 binds the last cell, which asks for page 2. The service is then run
        // by hand so the appended page can be checked.
        adapter().recyclerView.scrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = nextStartedService();
        assertEquals(2, next.getIntExtra("page_number", 0));
        Robolectric.buildIntentService(com.garrirel.popularmovies.service.ServiceFetch.class, next).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(40, adapter().getItemCount());
        HashSet<Integer> ids = new HashSet<>();
        for (Movie movie : adapter().movies) {
            ids.add(movie.getTmdbId());
        }
        // Forty distinct ids show that the second page adds new movies rather than repeating the
        // first.
        assertEquals(40, ids.size());
        assertTrue(descending(shown(true)));
    }

    @Test
    public void sortSwitchShowsEachListAndKeepsFetchedPages() throws Exception {
        launch();
        select(1);
        assertEquals(1, activity.sortIndex);
        assertEquals(20, adapter().getItemCount());
        assertTrue(descending(shown(false)));

        select(0);
        // Returning to sort 0 starts no service, because its page is still held in jsonLists[0].
        assertNull(nextStartedService());
        assertEquals(20, adapter().getItemCount());
        assertTrue(descending(shown(true)));

        select(2);
        // Favourites are empty in a fresh run, so sort 2 shows no cells.
        assertEquals(0, adapter().getItemCount());
    }

    @Test
    public void offlineStartSelectsFavouritesAndBannerGoesWhenBackOnline() throws Exception {
        NetworkInfo network = launchOffline();
        // With no network at launch, the favourites sort is chosen and the offline message stays
        // hidden.
        assertEquals(2, activity.sortIndex);
        String offline = activity.getString(R.string.message_offline);
        assertTrue(!Host.texts(activity.getWindow().getDecorView()).contains(offline));

        select(0);
        // Choosing a fetched sort while offline shows the message and an empty grid.
        assertTrue(Host.texts(activity.getWindow().getDecorView()).contains(offline));
        assertEquals(0, adapter().getItemCount());

        shadowOf(manager()).setActiveNetworkInfo(network);
        // Restoring the network and idling five seconds of main-looper time lets the retry run. It
        // loads the first page and hides the message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.runServices();
        assertEquals(20, adapter().getItemCount());
        assertTrue(!Host.texts(activity.getWindow().getDecorView()).contains(offline));
    }

    @Test
    public void pageArrivingAfterSortSwitchStaysWithItsSort() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((Spinner) activity.findViewById(R.id.spnSort)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(com.garrirel.popularmovies.service.ServiceFetch.class, nextStartedService())
                .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The late page is stored under sort 0 but not shown, because sort 1 is selected.
        assertEquals(0, adapter().getItemCount());
        assertEquals(1, adapter().jsonLists[0].size());

        // Running the remaining services then fills sort 1 with its own page.
        Host.runServices();
        assertEquals(20, adapter().getItemCount());
        assertTrue(descending(shown(false)));
        select(0);
        assertNull(nextStartedService());
        assertTrue(descending(shown(true)));
    }

    @Test
    public void offlineRetryEndsWithTheActivity() throws Exception {
        NetworkInfo network = launchOffline();
        select(0);
        // Once the activity is destroyed, the network coming back must start no fetch.
        controller.pause().stop().destroy();
        shadowOf(manager()).setActiveNetworkInfo(network);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(nextStartedService());
    }

    @Test
    public void recreationKeepsSortPagesAndCache() throws Exception {
        launch();
        select(1);
        // A second page for sort 1 and a scroll create the state to rebuild: two pages for sort 1,
        // one for sort 0, and a first visible position above zero.
        activity.fetchNextPage();
        Host.runServices();
        adapter().recyclerView.scrollToPosition(10);
        Host.runServices();
        int position = ((GridLayoutManager) adapter().recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        controller.recreate();
        activity = controller.get();
        Host.runServices();

        assertEquals(1, activity.sortIndex);
        assertEquals(2, adapter().jsonLists[1].size());
        assertEquals(1, adapter().jsonLists[0].size());
        assertEquals(40, adapter().getItemCount());
        // The saved position is shown again.
        GridLayoutManager layout = (GridLayoutManager) adapter().recyclerView.getLayoutManager();
        assertTrue(position > 0 && layout.findFirstVisibleItemPosition() <= position
                && position <= layout.findLastVisibleItemPosition());
        activity.fetchNextPage();
        // The first request after recreation is for page 3, so the page count survives as well.
        assertEquals(3, nextStartedService().getIntExtra("page_number", 0));
    }

    @Test
    public void broadcastWithoutDataKeepsList() throws Exception {
        launch();
        // A broadcast whose data_json is null must leave the list and the stored pages as they
        // were.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("service_broadcast").putExtra("data_json", (String) null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, adapter().getItemCount());
        assertEquals(1, adapter().jsonLists[0].size());
    }
}
