package com.lorvadex.spaces.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.lorvadex.android.spaceapplibrary.SpaceDescriptorBuilder;
import com.lorvadex.android.spaceapplibrary.SpaceHelper;
import com.lorvadex.android.spaceapplibrary.dialogs.ErrorDialogFactory;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;
import com.lorvadex.spaces.analytics.AnalyticsReporter;
import com.lorvadex.spaces.datasource.SpacesDataSource;
import com.lorvadex.spaces.datasource.impl.SpacesDataSourceImpl;
import com.lorvadex.spaces.features.SpaceFeatures;
import com.lorvadex.spaces.features.SpaceIndexes;
import com.lorvadex.spaces.features.impl.AppRestrictionReader;
import com.lorvadex.spaces.features.impl.SpaceFeaturesImpl;
import com.lorvadex.spaces.spaces.SpacesFragment;

/**
 * The main screen: a tab bar laid out by the navigator that MainPresenter chooses, and the page
 * of the selected tab.
 */
public class MainActivity extends AppCompatActivity
        implements MainContract.MainActivityView, MainContract.MainView, MainActivity2 {

    /** Tab keys and views by navigator entry, from the first index to the fifth. */
    private static final String[] TAB_KEYS = {"spaces", "sharing", "settings", "shared_files", "more_spaces"};
    private static final int[] TAB_IDS = {R.id.tab_spaces, R.id.tab_sharing, R.id.tab_settings,
            R.id.tab_shared_files, R.id.tab_more_spaces};

    private SpacesDataSource dataSource;
    private MainPresenter presenter;
    /** Each tab's page by navigator entry; a tab whose page has not joined shows nothing. */
    private final Fragment[] pages = new Fragment[TAB_IDS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Context context = getApplicationContext();
        dataSource = new SpacesDataSourceImpl(context, SpacesFactory.getSpaceManager(context),
                new AppRestrictionReader(context));
        SpaceFeatures spaceFeatures = new SpaceFeaturesImpl(context, dataSource);
        presenter = new MainPresenter(this, dataSource, SpacesFactory.createDualToggle(), spaceFeatures);

        SpacesFragment spaces = SpacesFragment.newInstance();
        spaces.setPresenter(SpacesFactory.createNavigatorPresenter(spaces, dataSource,
                AnalyticsReporter.getInstance(this), spaceFeatures, SpacesFactory.getSsrmUrlSource(this)));
        pages[0] = spaces;
        for (int entry = 0; entry < TAB_IDS.length; entry++) {
            final String key = TAB_KEYS[entry];
            findViewById(TAB_IDS[entry]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.onTabSelected(key);
                }
            });
        }
        presenter.setView(this);
        presenter.updateView();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /** The navigator's notification and widget say where they opened the screen from, and which tab. */
    private void handleIntent(Intent intent) {
        String origin = intent.getStringExtra("EXTRA_NAVIGATOR_LAUNCH_ORIGIN");
        if (origin != null) {
            AnalyticsReporter.getInstance(this).logEvent(origin);
        }
        presenter.onTabSelected(intent.getStringExtra("extra_fragment"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    protected void onStop() {
        presenter.onStop();
        super.onStop();
    }

    private int[] getTabPositions() {
        SpaceIndexes navigator = presenter.getNavigator();
        return new int[]{navigator.getFirstIndex(), navigator.getSecondIndex(), navigator.getThirdIndex(),
                navigator.getFourthIndex(), navigator.getFifthIndex()};
    }

    /** Shows the tab of a navigator entry, unless the navigator skips it (-1). */
    private void showEntry(int entry, boolean show) {
        boolean present = getTabPositions()[entry] > -1;
        findViewById(TAB_IDS[entry]).setVisibility(show && present ? View.VISIBLE : View.GONE);
    }

    private void selectEntry(int entry) {
        if (getTabPositions()[entry] < 0) {
            return;
        }
        for (int other = 0; other < TAB_IDS.length; other++) {
            findViewById(TAB_IDS[other]).setSelected(other == entry);
        }
        FragmentManager fragments = getSupportFragmentManager();
        Fragment shown = fragments.findFragmentById(R.id.content);
        if (shown != pages[entry]) {
            if (shown != null) {
                fragments.beginTransaction().remove(shown).commit();
            }
            if (pages[entry] != null) {
                fragments.beginTransaction().add(R.id.content, pages[entry]).commit();
            }
        }
    }

    /** MainActivityView **/

    @Override
    public void resetTabs() {
        for (int entry = 0; entry < TAB_IDS.length; entry++) {
            showEntry(entry, true);
        }
    }

    // The store pages belong to the more-spaces tab, which joins the screen with its fragment.
    @Override
    public void setLoadingDelay(long delay) {
    }

    @Override
    public void loadUrl(String url) {
    }

    @Override
    public void showFeatured() {
    }

    @Override
    public void hideFeatured() {
    }

    @Override
    public void hideMoreSpacesTab() {
        showEntry(4, false);
    }

    @Override
    public void setTabUrl(int tabId, String value) {
        ((Button) findViewById(tabId)).setText(value);
    }

    @Override
    public void showMoreTab() {
        showEntry(4, true);
    }

    @Override
    public void showSharedTab() {
        showEntry(3, true);
    }

    @Override
    public void attach() {
        dataSource.registerReceiver();
    }

    @Override
    public void detach() {
        dataSource.unregisterReceiver();
    }

    @Override
    public void removeSpace(int spaceId) {
        // The removed space may have been the current one, which decides the tabs.
        presenter.updateView();
    }

    @Override
    public void onTabChanged() {
    }

    /** MainView **/

    @Override
    public void showSpaces() {
        selectEntry(0);
    }

    @Override
    public void showSharing() {
        selectEntry(1);
    }

    @Override
    public void showSettings() {
        selectEntry(2);
    }

    @Override
    public void showSharedFiles() {
        selectEntry(3);
    }

    @Override
    public void showMoreSpaces() {
        selectEntry(4);
    }

    @Override
    public boolean isSharedFilesVisible() {
        return findViewById(TAB_IDS[3]).getVisibility() == View.VISIBLE;
    }

    @Override
    public void showTab(int position) {
        int[] positions = getTabPositions();
        for (int entry = 0; entry < positions.length; entry++) {
            if (positions[entry] == position) {
                selectEntry(entry);
            }
        }
    }

    /** MainActivity2 **/

    @Override
    public void startSpaceCreation() {
        SpaceHelper.startProvisioning(this, new SpaceHelper.ProvisionCallback() {
            @Override
            public void onProvisionSuccess(UserHandle userHandle) {
                dataSource.loadSpaces();
            }

            @Override
            public void onProvisionError(int errorCode) {
                SpaceHelper.getSpaceTypeHandler(MainActivity.this, errorCode).show();
            }
        }, new SpaceDescriptorBuilder(getString(R.string.space_default_personal_space_name)));
    }

    @Override
    public void showErrorScreen() {
        ErrorDialogFactory.showSpaceCreationDisabled(this).show();
    }
}
