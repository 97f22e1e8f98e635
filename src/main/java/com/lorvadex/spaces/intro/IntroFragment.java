/*
 * Shows the intro screen, made up of an intro web page and a terms panel with a checkbox and
 * buttons. It acts as the IntroView for a presenter that the host activity creates on the first
 * start. Each start asks the presenter to begin, and the presenter calls back loadPage. loadPage
 * loads the intro URL at once when online, or else registers a connectivity receiver that loads it
 * later. The skipIntro flag decides which panel appears, and the host reference is held only
 * between attach and detach.
 */
package com.lorvadex.spaces.intro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorvadex.spaces.R;
import com.lorvadex.spaces.common.ScrollToTopFragment;
import com.lorvadex.spaces.main.MainHost;

public class IntroFragment extends ScrollToTopFragment implements IntroContract.IntroView {

    private Button acceptButton;
    private CheckBox termsCheckBox;
    private Button moreSpacesButton;
    private WebView webView;


    private View termsLayout;
    private View introLayout;
    private TextView headerText;

    private IntroContract.IntroPresenter presenter;

    private MainHost activity;

    private boolean skipIntro;

    public IntroFragment() {
        // Required empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, null);
        introLayout = view.findViewById(R.id.view1);
        termsLayout = view.findViewById(R.id.view2);
        headerText = view.findViewById(R.id.textView3);

        webView = view.findViewById(R.id.webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        termsCheckBox = view.findViewById(R.id.page_checkbox_desc);
        // The checkbox label is HTML holding a link; LinkMovementMethod and setClickable let that
        // link be tapped inside the label.
        String termsText = buildTermsText(R.string.terms_and_conditions, R.string.terms_and_conditions_url);
        termsCheckBox.setText(Html.fromHtml(termsText));
        termsCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        termsCheckBox.setClickable(true);
        acceptButton = view.findViewById(R.id.button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue only switches to the terms panel; spaces open later through the
                // more-spaces button or a matching page navigation.
                presenter.onContinueClicked();
            }
        });

        moreSpacesButton = view.findViewById(R.id.more_spaces_button);
        moreSpacesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onMoreSpacesClicked();
            }
        });

        return view;
    }

    public void showIntroLayout() {
        introLayout.setVisibility(View.VISIBLE);
        termsLayout.setVisibility(View.GONE);
    }

    @Override
    public void showTermsView() {
        introLayout.setVisibility(View.GONE);
        termsLayout.setVisibility(View.VISIBLE);
    }

    public void setSkipIntro(boolean skipIntro) {
        this.skipIntro = skipIntro;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The presenter is created once and reused on later starts; activity is already set
        // because onAttach runs before onStart.
        if (presenter == null) {
            presenter = activity.createIntroPresenter(this);
        }
        presenter.onViewStarted();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered only when loadPage found no connection, and it removes itself
        // after loading, so here it may already be unregistered.
        try {
            getActivity().unregisterReceiver(networkReceiver);
        } catch(Exception e) {
            // Thrown if the receiver is not registered
        }
    }

    @Override
    public void loadPage() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if(isConnected) {
            loadUrlInWebView();
        } else {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(networkReceiver, intentFilter);
        }
        if (!skipIntro) {
            showIntroLayout();
        } else {
            showTermsView();
            // When the intro is skipped, the terms panel appears with its checkbox and header
            // hidden but still taking up their space.
            termsCheckBox.setVisibility(View.INVISIBLE);
            headerText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainHost) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void setAcceptEnabled(boolean enable) {
        acceptButton.setEnabled(enable);
    }

    @Override
    public boolean isTermsAccepted() {
        return termsCheckBox.isChecked();
    }

    /**
     * IntroWebViewClient forwards each link navigation and page-finished event to the presenter,
     * which enables the accept button when the page finishes.
     */
    private void loadUrlInWebView() {
        webView.loadUrl(presenter.getIntroUrl());
        webView.setWebViewClient(new IntroWebViewClient(presenter));
    }

    private String buildTermsText(int prefixId, int postfixId) {
        // Builds an anchor to the fixed privacy page with the second string resource as its text,
        // then puts the first resource and a space in front.
        String link = String.format("<a href='%s'>%s</a>", "https://www.vendor.example/privacy/", getActivity().getString(postfixId));
        return String.format("%s %s", getActivity().getString(prefixId), link);
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // isConnectedOrConnecting also accepts a connection still being set up; after loading,
            // the receiver unregisters itself so the page loads once.
            if(activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                loadUrlInWebView();
                context.unregisterReceiver(networkReceiver);
            }
        }
    };

}
