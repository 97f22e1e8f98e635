package com.lorvadex.spaces.settings.details;

import android.content.Context;

import com.lorvadex.spaces.datasource.SpacesDataSource;
import com.lorvadex.spaces.features.IconChangeable;
import com.lorvadex.spaces.features.SpaceFeatures;

public class DetailsPresenterImpl implements DetailsContract.DetailsPresenter {

    private final DetailsContract.DetailsView view;
    private final SpacesDataSource dataSource;
    private final SpaceFeatures features;
    private final IconChangeable iconChangeable;

    public DetailsPresenterImpl(DetailsContract.DetailsView view, SpacesDataSource dataSource,
                                SpaceFeatures features, IconChangeable iconChangeable) {
        this.view = view;
        this.dataSource = dataSource;
        this.features = features;
        this.iconChangeable = iconChangeable;
    }

    @Override
    public String getProvisionUrl(Context context) {
        // The URL is loaded from the data source.
        return dataSource.loadProvisionUrl(context);
    }

    @Override
    public void refresh() {
        // showShareSpace runs only when a space can be registered; setSpaceIconEnabled runs either way,
        // based only on icon changeability.
        if (features.canRegisterSpace()) {
            view.showShareSpace();
        }

        view.setSpaceIconEnabled(iconChangeable.isIconChangeable());
    }
}
