package com.lorvadex.spaces.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lorvadex.android.spaceapplibrary.dialogs.ErrorDialogFactory;
import com.lorvadex.android.ssm.SystemPropertyUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;
import com.lorvadex.spaces.analytics.AnalyticsReporter;
import com.lorvadex.spaces.clock.ActivityCreateHiddenSpace;
import com.lorvadex.spaces.datasource.SpacesDataSource;
import com.lorvadex.spaces.datasource.impl.SpacesDataSourceImpl;
import com.lorvadex.spaces.featured.FeaturedSpacesFragment;
import com.lorvadex.spaces.featured.FeaturedSpacesPresenterImpl;
import com.lorvadex.spaces.features.SpaceFeatures;
import com.lorvadex.spaces.features.SpaceIndexes;
import com.lorvadex.spaces.features.impl.AppRestrictionReader;
import com.lorvadex.spaces.features.impl.IconChangePolicy;
import com.lorvadex.spaces.features.impl.SpaceFeaturesImpl;
import com.lorvadex.spaces.intro.IntroContract;
import com.lorvadex.spaces.intro.IntroFragment;
import com.lorvadex.spaces.intro.IntroPresenterImpl;
import com.lorvadex.spaces.navigation.BackHandler;
import com.lorvadex.spaces.navigation.WrapperFragment;
import com.lorvadex.spaces.network.android.ConnectivityNetworkChecker;
import com.lorvadex.spaces.permission.fragment.PermissionManager;
import com.lorvadex.spaces.qrcode.QRCodeContract;
import com.lorvadex.spaces.qrcode.QRCodePresenter;
import com.lorvadex.spaces.settings.SpaceSettingsFragment;
import com.lorvadex.spaces.settings.SettingsContract;
import com.lorvadex.spaces.settings.details.DetailsContract;
import com.lorvadex.spaces.settings.details.DetailsPresenterImpl;
import com.lorvadex.spaces.settings.details.SpaceDetailsFragment;
import com.lorvadex.spaces.sharing.SharingHost;
import com.lorvadex.spaces.spaces.SpacesFragment;

/**
 * The main screen: a tab bar laid out by the navigator that MainPresenter chooses, and the page
 * of the selected tab; on the first run, the intro over them. It is also the view side of the
 * QR-code presenter (QRCodeContract.View): the scanner, the camera permission and what the
 * scanned link leads to. It hosts the sharing pages (SharingHost) in its sharing and shared-files
 * tabs, each a WrapperFragment with its own back stack.
 */
public class MainActivity extends AppCompatActivity implements MainContract.MainActivityView,
        MainContract.MainView, MainHost, QRCodeContract.View, SharingHost {

    /** Tab keys and views by navigator entry, from the first index to the fifth. */
    private static final String[] TAB_KEYS = {"spaces", "sharing", "settings", "shared_files", "more_spaces"};
    private static final int[] TAB_IDS = {R.id.tab_spaces, R.id.tab_sharing, R.id.tab_settings,
            R.id.tab_shared_files, R.id.tab_more_spaces};
    private static final int REQUEST_SCAN = 91;
    private static final int REQUEST_SHARING = 92;

    private SpacesDataSource dataSource;
    private SpaceFeatures spaceFeatures;
    /** The space whose details page was opened last. */
    private int detailsSpaceId;
    private MainPresenter presenter;
    /** Each tab's page by navigator entry; a tab whose page has not joined shows nothing. */
    private final Fragment[] pages = new Fragment[TAB_IDS.length];
    private final Handler handler = new Handler();
    private QRCodePresenter qrPresenter;
    private FeaturedSpacesFragment featured;
    private long loadingDelay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Context context = getApplicationContext();
        dataSource = createDataSource();
        spaceFeatures = new SpaceFeaturesImpl(context, dataSource);
        presenter = new MainPresenter(this, dataSource, SpacesFactory.createDualToggle(), spaceFeatures);
        qrPresenter = new QRCodePresenter(this, new ConnectivityNetworkChecker(context), dataSource,
                new PermissionManager(this));

        SpacesFragment spaces = SpacesFragment.newInstance();
        spaces.setPresenter(SpacesFactory.createNavigatorPresenter(spaces, dataSource,
                AnalyticsReporter.getInstance(this), spaceFeatures, SpacesFactory.getSsrmUrlSource(this)));
        spaces.setQrCodeListener(qrPresenter);
        pages[0] = spaces;
        pages[1] = WrapperFragment.newInstance();
        pages[3] = WrapperFragment.newInstance();
        pages[2] = SpaceSettingsFragment.newInstance();
        featured = FeaturedSpacesFragment.newInstance();
        featured.setPresenter(new FeaturedSpacesPresenterImpl(featured, dataSource));
        featured.setQrPresenter(qrPresenter);
        pages[4] = featured;
        // The recommended links that the add-space tile and the store's create links use.
        SpacesFactory.getSsrmUrlSource(this).scheduleFetch(null);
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
        if (savedInstanceState == null && !dataSource.isIntroShown()) {
            getSupportFragmentManager().beginTransaction().add(R.id.intro, new IntroFragment()).commit();
        }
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
        // The platform's settings open a space's details page, for a result; back returns to them.
        if (intent.hasExtra("extra_space_id")) {
            detailsSpaceId = intent.getIntExtra("extra_space_id", 0);
            Fragment details = new SpaceDetailsFragment();
            details.setArguments(intent.getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.content, details).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        qrPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** A tab page with its own back stack (a sharing tab) takes back first. */
    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content);
        if (!(shown instanceof BackHandler) || !((BackHandler) shown).handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            qrPresenter.onScanResult(data.getStringExtra("SCAN_RESULT"));
        }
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
                fragments.beginTransaction().remove(shown).commitNow();
            }
            if (pages[entry] != null) {
                fragments.beginTransaction().add(R.id.content, pages[entry]).commitNow();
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

    @Override
    public void setLoadingDelay(long delay) {
        loadingDelay = delay;
    }

    /** Loads a store page into the more-spaces tab after the loading delay, once its page is made. */
    @Override
    public void loadUrl(final String url) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (featured.getView() != null) {
                    featured.loadUrl(url);
                }
            }
        }, loadingDelay);
    }

    @Override
    public void showFeatured() {
        showMoreTab();
    }

    @Override
    public void hideFeatured() {
        hideMoreSpacesTab();
    }

    @Override
    public void hideMoreSpacesTab() {
        showEntry(4, false);
    }

    @Override
    public void setTabLabel(int tabId, String label) {
        ((Button) findViewById(tabId)).setText(label);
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
    public void onSpaceRemoved(int spaceId) {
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
        showSharingEntry(1);
    }

    @Override
    public void showSettings() {
        selectEntry(2);
    }

    @Override
    public void showSharedFiles() {
        showSharingEntry(3);
    }

    /**
     * A sharing tab opens on the page of its kinds, again after it was left (its back stack goes
     * with its view). The sharing pages read storage and contacts, and close at once without the
     * permission, so both are asked for first.
     */
    private void showSharingEntry(int entry) {
        if (getTabPositions()[entry] > -1 && !pages[entry].isAdded()) {
            ((WrapperFragment) pages[entry]).addFragment(SharingKindsFragment.newInstance(entry == 3));
        }
        requestSharingPermissions();
        selectEntry(entry);
    }

    private void requestSharingPermissions() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS};
        for (String permission : permissions) {
            if (!PermissionManager.hasPermission(this, permission)) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_SHARING);
                return;
            }
        }
    }

    /** SharingHost: the outgoing dialog has moved the items; the sharing page closes itself. */
    @Override
    public void onShareCompleted() {
        showMessage(R.string.sharing_done);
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

    /** MainHost **/

    @Override
    public void startSpaceCreation() {
        startActivity(new Intent(this, ActivityCreateHiddenSpace.class));
    }

    @Override
    public IntroContract.IntroPresenter createIntroPresenter(IntroContract.IntroView view) {
        return new IntroPresenterImpl(view, this, dataSource);
    }

    @Override
    public void openMoreSpaces() {
        closeIntro();
        presenter.onTabSelected("more_spaces");
    }

    /** Creates a space from a link that registers or generates one. */
    @Override
    public void openSpaceUrl(String url) {
        closeIntro();
        startActivity(new Intent(this, ActivityCreateHiddenSpace.class).putExtra("space_url", url));
    }

    private void closeIntro() {
        Fragment intro = getSupportFragmentManager().findFragmentById(R.id.intro);
        if (intro != null) {
            getSupportFragmentManager().beginTransaction().remove(intro).commit();
        }
    }

    @Override
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment)
                .addToBackStack(null).commit();
    }

    @Override
    public SettingsContract.SpaceListPresenter createPresenter(SettingsContract.SpaceListView view) {
        // A data source of its own: the settings page registers and unregisters its receiver.
        return SpacesFactory.createSettingsPresenter(view, createDataSource(), spaceFeatures);
    }

    private SpacesDataSource createDataSource() {
        Context context = getApplicationContext();
        return new SpacesDataSourceImpl(context, SpacesFactory.getSpaceManager(context),
                new AppRestrictionReader(context));
    }

    @Override
    public DetailsContract.DetailsPresenter createDetailsPresenter(DetailsContract.DetailsView view) {
        return new DetailsPresenterImpl(view, dataSource, spaceFeatures, new IconChangePolicy(this, detailsSpaceId));
    }

    @Override
    public void notifySpaceSwitched(int spaceId) {
        detailsSpaceId = spaceId;
        showFragment(SpaceDetailsFragment.newInstance(spaceId, null));
    }

    /** QRCodeContract.View: the QR presenter's view **/

    @Override
    public void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    // The presenter's checks: no current space, no space can be added, no network, no more users.
    @Override
    public void showNoSpace() {
        ErrorDialogFactory.createNoSpacesErrorDialog(this).show();
    }

    @Override
    public void showSpaceCreationDisabled() {
        ErrorDialogFactory.createSpaceCreationDisabledDialog(this).show();
    }

    @Override
    public void showNoInternet() {
        ErrorDialogFactory.createNoInternetErrorDialog(this).show();
    }

    @Override
    public void showSpacesLimitReached() {
        ErrorDialogFactory.createSpacesLimitReachedDialog(this).show();
    }

    @Override
    public Intent createScanIntent() {
        return SystemPropertyUtils.createQrScanIntent(this, getString(R.string.qr_scan_prompt));
    }

    @Override
    public void launchScanner(Intent intent) {
        if (intent == null) {
            showMessage(R.string.qr_no_scanner);
        } else {
            startActivityForResult(intent, REQUEST_SCAN);
        }
    }

    @Override
    public void showMessage(int stringId) {
        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showUri(String value) {
        openSpaceUrl(value);
    }
}
