package com.zalrevio.launcher.allapps;

import spring.FlingSpring;

import android.view.KeyEvent;

public interface SearchUiManager {

    /**
     * Sets the app list and its views for search
     **/
    void initialize(AlphabeticalAppsList apps,
                    AlphabeticalAppsList privateApps,
                    AllAppsRecyclerView appsRecyclerView);

    /**
     * Refreshes the search results
     */
    void refreshSearchResult();

    /**
     * Returns the spring used when a fling reaches the edge of the search results.
     */
    FlingSpring getSpringForFling();

    /**
     * Resets the search state
     */
    void reset();

    /**
     * Lets the search UI see a key event before normal dispatch, e.g. to start typing into search.
     */
    void preDispatchKeyEvent(KeyEvent event);

    void addOnScrollRangeChangeListener(OnScrollRangeChangeListener listener);

    interface OnScrollRangeChangeListener {
        /**
         * Gets the new scroll range whenever the search UI changes it.
         */
        void onScrollRangeChanged(int scrollRange);
    }
}
