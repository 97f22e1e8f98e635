/*
 * Shows the button that starts creating a hidden space, keeping it disabled and grey until the URL
 * source reports its URLs as loaded. A click checks the network, then picks a space URL, either
 * the cached entry at index 1 or a built-in one. It hands that URL to ActivityCreateHiddenSpace
 * and then tells the host activity that creation began. The host activity must implement
 * HiddenClockActivity.HiddenClockListener, because the start path casts it to that type.
 */
package com.lorvadex.spaces.clock;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorvadex.android.spaceapplibrary.SpaceHelper;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;
import com.lorvadex.spaces.ssrmurl.SsrmUrlSource;

import java.util.List;

import timber.log.Timber;

public class CreateSpaceFragment extends Fragment implements View.OnClickListener, SsrmUrlSource.SsrmUrlCallback {

    private Button createButton;
    private SsrmUrlSource urlLoader;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.hidden_clock_create_space, container, false);

        createButton = layout.findViewById(R.id.hidden_clock_button_create);
        createButton.setOnClickListener(this);

        // A fetch is scheduled each time the view is built; if the URLs are already loaded the
        // button stays enabled, otherwise onUrlsReceived enables it later.
        urlLoader = SpacesFactory.getSsrmUrlSource(getContext());
        urlLoader.scheduleFetch(this);
        if (!urlLoader.isLoaded()) {
            createButton.setEnabled(false);
            createButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_material_grey));
        }

        return layout;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hidden_clock_button_create:
                createSpace();
                break;
        }
    }

    private void createSpace() {
        // The network check comes first, so with no network no URL is chosen and nothing is
        // launched.
        if (!SpaceHelper.isNetworkAvailable(getActivity())) {
            SpaceHelper.getErrorDialog(getActivity(), 0).show();
        } else if (hasCachedUrls()) {
            Timber.i("Loaded hidden spaces from ssrm");
            // Index 1 exists here because hasCachedUrls requires at least two entries; a list of
            // one or zero falls through to the built-in URL.
            startCreateSpace(urlLoader.getUrls().get(1));
        } else {
            Timber.i("Unable to load hidden spaces from ssrm, using the built-in url");
            startCreateSpace("http://spaces.example/generateSpace?server=https%3A%2F%2Fserver.spaces.example&token=YOUR_TOKEN_HERE&sscm=sscm.spaces.example&noPersistentConnection=true");
        }
    }

    public void startCreateSpace(String url) {
        Intent intent = new Intent(getActivity(), ActivityCreateHiddenSpace.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("space_url", url);
        startActivity(intent);

        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // If the host activity does not implement the listener, this cast throws
        // ClassCastException after the new activity has already been started.
        getListener().onCreateSpaceStarted(true, true);
    }

    private HiddenClockActivity.HiddenClockListener getListener() {
        return (HiddenClockActivity.HiddenClockListener) getActivity();
    }

    @Override
    public void onUrlsReceived(List<String> urls) {
        // make sure the fragment is still attached
        if (getContext() != null) {
            // Restores the enabled state and primary colour that onCreateView replaced with the
            // grey look.
            createButton.setEnabled(true);
            createButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        }
    }

    private boolean hasCachedUrls() {
        return urlLoader.getUrls().size() > 1;
    }

}
