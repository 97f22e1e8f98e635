/*
 * Pairs a refreshable presenter with a view that loads URLs and handles space events.
 */
package com.lorvadex.spaces.featured;

import com.lorvadex.spaces.common.SpaceEventListener;

public interface FeaturedSpacesContract {

    interface FeaturedSpacesPresenter {

        void refresh();

    }

    interface FeaturedSpacesView extends SpaceEventListener {

        void loadUrl(String url);
    }
}
