/*
 * On each refresh, asks the data source for its full URL and tells the view to load it; the view
 * and data source are fixed at construction.
 */
package com.lorvadex.spaces.featured;

import com.lorvadex.spaces.datasource.SpacesDataSource;

public class FeaturedSpacesPresenterImpl implements FeaturedSpacesContract.FeaturedSpacesPresenter {

    private FeaturedSpacesContract.FeaturedSpacesView view;
    private SpacesDataSource model;

    public FeaturedSpacesPresenterImpl(FeaturedSpacesContract.FeaturedSpacesView view, SpacesDataSource model){
        this.view = view;
        this.model = model;
    }

    @Override
    public void refresh() {
        view.loadUrl(model.getAllUrl());
    }
}
