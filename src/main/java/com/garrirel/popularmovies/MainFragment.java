/*
 * Shows the sort spinner and the poster grid, and binds the grid to the PosterAdapter shared
 * through PopularMovies. Choosing a sort records where the grid stood for the sort being left and
 * switches MainActivity.sortIndex. It then shows favourites, restores cached pages or requests
 * page 1, and scrolls to the saved place for the new sort. Starting offline forces the favourites
 * sort. First visible positions for all three sorts go into the saved state, while pixel offsets
 * last only as long as the fragment.
 */
package com.garrirel.popularmovies;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;

public class MainFragment extends Fragment {

    private PopularMovies app;
    private MainActivity activity;

    /**
     * Per-sort pixel offsets and first visible positions, indexed like MainActivity.sortIndex.
     */
    private final int[] scrollOffsets = new int[] {0, 0, 0};
    private final int[] gridPositions = new int[] {0, 0, 0};

    @BindView(R.id.rvPosters) RecyclerView recyclerView;
    @BindView(R.id.spnSort) Spinner mSpnSort;

    private final AdapterView.OnItemSelectedListener sortSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            switch (parent.getId()) {
                case R.id.spnSort:
                    // Both values are saved before sortIndex changes, so they belong to the sort
                    // being left.
                    scrollOffsets[activity.sortIndex] = recyclerView.computeVerticalScrollOffset();

                    gridPositions[activity.sortIndex] =
                        ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                    activity.sortIndex = position;

                    if (activity.isFavouriteSelected()) {
                        app.posterAdapter.loadFavourites();
                        activity.removeMessage();
                    } else {
                        if (!MovieUtils.isOnline(activity)) {
                            activity.showOfflineMessage();
                        } else {
                            activity.removeMessage();
                        }

                        // A sort with no cached pages is reset and fetched from page 1, and the
                        // break skips scrolling to the saved place.
                        if (!activity.hasCachedPages()) {
                            app.posterAdapter.resetItems();
                            activity.fetchPage(1);
                            break;
                        }

                        activity.restoreCachedPages();
                    }

                    scrollToSavedPosition();

                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * Jumps to the top, then in a posted runnable scrolls down by the saved pixel offset. An
     * offset of 0, as after recreation when only positions are restored, falls back to the saved
     * first visible position.
     */
    private void scrollToSavedPosition() {
        recyclerView.scrollToPosition(0);

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (scrollOffsets[activity.sortIndex] != 0) {
                    recyclerView.scrollBy(0, scrollOffsets[activity.sortIndex]);
                } else {
                    recyclerView.scrollToPosition(gridPositions[activity.sortIndex]);
                }
            }
        });
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main, container, false);

        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be MainActivity; any other context throws ClassCastException.
        activity = (MainActivity) context;
        app = (PopularMovies) ((Activity) context).getApplication();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (MainActivity) getActivity();

        MovieUtils.setupSpinner(
            mSpnSort,
            app.getResources().getStringArray(R.array.sort_display),
            app,
            android.R.layout.simple_spinner_item,
            R.layout.spinner_item,
            R.dimen.text_size_s,
            R.color.colorTextLight,
            0,
            0
        );

        // Relies on MainActivity.onCreate having already created app.posterAdapter.
        recyclerView.setLayoutManager(app.posterAdapter.createLayoutManager());
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(app.posterAdapter);

        // The listener is attached in a post, so the setSelection calls below run before it is
        // attached.
        mSpnSort.post(new Runnable() {
            @Override
            public void run() {
                mSpnSort.setOnItemSelectedListener(sortSelectedListener);
            }
        });

        // When offline at start, the favourites position is selected without animation, and
        // sortIndex is set to match.
        if (!MovieUtils.isOnline(app)) {
            mSpnSort.setSelection(2, false);
            activity.sortIndex = 2;
        }

        if (savedInstanceState != null) {
            // When online, the saved sort is selected again. When offline, the favourites sort
            // chosen above stays.
            if (MovieUtils.isOnline(app)) {
                mSpnSort.setSelection(activity.sortIndex, false);
            }

            final int popularScroll = savedInstanceState.getInt("popular_scroll", 0);
            final int topRatedScroll = savedInstanceState.getInt("top_rated_scroll", 0);
            final int favouriteScroll = savedInstanceState.getInt("favourite_scroll", 0);

            // The restored positions are applied in a post, after the calls already queued on the
            // grid, and then the grid scrolls to the current sort's position.
            recyclerView.post(new Runnable() {
                public void run() {
                    gridPositions[0] = popularScroll;
                    gridPositions[1] = topRatedScroll;
                    gridPositions[2] = favouriteScroll;

                    recyclerView.scrollToPosition(gridPositions[activity.sortIndex]);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the current sort's position is read here. The other sorts keep the value recorded
        // when they were last left.
        gridPositions[activity.sortIndex] =
                ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

        outState.putInt("popular_scroll", gridPositions[0]);
        outState.putInt("top_rated_scroll", gridPositions[1]);
        outState.putInt("favourite_scroll", gridPositions[2]);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(getString(R.string.app_name));
    }
}
