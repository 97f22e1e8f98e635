/*
 * Exercises password recovery end to end under Robolectric. installDevice installs the spaces
 * service and an OpenID sign-in server through StandInDevice and sets the intro flag; removeDevice
 * uninstalls them and clears the process-wide OAuth manager singletons. Most tests reach the
 * provider page through a settings page in MainActivity, click a provider row, then walk the
 * AppAuth flow by hand: each started activity is taken with nextActivity and built, and the
 * browser step is a real HTTP request whose 302 Location is resolved to the app's redirect
 * activity. Results are read from started services, space keys in SpacesManager.SpacesProvider,
 * toasts and the result page, with await polling the main looper while background work finishes.
 */
package com.lorvadex.spaces.passwordrecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.widget.TextView;

import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.service.SpacesService;
import com.lorvadex.openid.server.OpenIdServer;
import com.lorvadex.spaces.AppTest;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.StandInDevice;
import com.lorvadex.spaces.main.MainActivity;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthManager;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthProvider;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthStateManager;
import com.lorvadex.spaces.settings.BaseSettingsFragment;
import com.lorvadex.spaces.settings.details.SpaceDetailsFragment;
import com.lorvadex.ssms.server.SsmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Password recovery of a space, with the stand-in sign-in provider and spaces management server:
 * the settings row, the provider chooser, the sign-in, enabling in a space, recovering as the
 * owner, the Xiaomi hand-over, the result page and the error paths.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PasswordRecoveryTest extends AppTest {
    /**
     * Id of the space under test; runAsUser, the stored keys and the recovery server are all
     * scoped to it.
     */
    private static final int WORK = 10;
    /**
     * Action that the manufacturer's system recovery activity is registered for in the test and
     * that the started intent must carry.
     */
    private static final String XIAOMI_RECOVERY = "com.lorvadex.android.intent.action.ACTION_LAUNCH_XIAOMI_PASSWORD_RECOVERY";

    private SpacesService service;
    private OpenIdServer signIn;
    private Application app;
    private MainActivity main;
    /**
     * Controller of the MainActivity built by openProvidersFromTheSpacesPage, kept so a test can
     * pause and stop that activity; main() leaves it null.
     */
    private ActivityController<MainActivity> home;

    @Before
    public void installDevice() {
        service = StandInDevice.install();
        signIn = StandInDevice.installSignIn();
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("intro_run", true).commit();
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
        // Clearing the managers after uninstall makes the next test start without any manager
        // instance.
        forgetManagers();
    }

    /** The managers are the process's: a new process starts without them. */
    private static void forgetManagers() {
        // Both managers keep their instance in a static AtomicReference holding a WeakReference;
        // putting an empty WeakReference there leaves no instance behind, as after a process
        // restart.
        ReflectionHelpers.<AtomicReference<WeakReference<?>>>getStaticField(OAuthManager.class, "instance")
                .set(new WeakReference<>(null));
        ReflectionHelpers.<AtomicReference<WeakReference<?>>>getStaticField(OAuthStateManager.class, "instanceRef")
                .set(new WeakReference<>(null));
    }

    @Test
    public void enablingInASpaceStoresTheAccountAndStartsTheSpacesProvisioning() throws Exception {
        // Sets the account that the sign-in server answers with when the browser page is fetched.
        signIn.signIn("sub-1234");
        openProvidersFromTheSpacesPage().findPreference(app.getString(R.string.oauth_provider_google_key)).performClick();
        signInInTheBrowser();

        // The provisioning service is started after the asynchronous code exchange, so it is
        // awaited before being taken from the queue.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent provision = shadowOf(app).getNextStartedService();
        assertEquals("com.lorvadex.android.agent.ProvisionService", provision.getComponent().getClassName());
        assertTrue(provision.getBooleanExtra("com.lorvadex.android.extra.PROVISION_RECOVERY_KEY", false));
        Bundle auth = provision.getBundleExtra("com.lorvadex.android.extra.EXTRA_PROVISION_USER_AUTH");
        assertEquals("com.google openid sub-1234", auth.getString("type") + " " + auth.getString("scope")
                + " " + auth.getString("account"));
        // The token handed to provisioning must be one that the sign-in server issued for the same
        // account.
        assertEquals("sub-1234", signIn.accountOf(auth.getString("token")));
        assertEquals("com.google", key("ssms_password_recovery_provider"));
        // The account is stored as JSON under the key "a"; recovery later compares the signed-in
        // account with it.
        assertEquals("{\"a\":\"sub-1234\"}", key("ssms_password_recovery_info"));
        assertEquals("Password recovery is on.", resultPage());

        // Back leaves the result page for the provider page, then for the details page.
        main.onBackPressed();
        // Each back press commits a fragment transaction, so the looper is idled before the
        // current fragment is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PasswordRecoveryFragment);
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SpaceDetailsFragment);
    }

    /** A code exchange that fails (the sign-in server is gone after the browser) ends with its message. */
    @Test
    public void aFailedCodeExchangeEndsWithItsMessage() throws Exception {
        signIn.signIn("sub-1234");
        openProvidersFromTheSpacesPage().findPreference(app.getString(R.string.oauth_provider_google_key)).performClick();
        answerInTheBrowser();
        // Stopping the server after the browser answer but before the result activity is built
        // makes the code exchange fail.
        signIn.stop();
        Intent result = nextActivity();
        Robolectric.buildActivity(activityClass(result), result).setup();
        await(() -> ShadowToast.showedToast("The sign-in failed."));
        // On failure the progress dialog is dismissed and cleared, and no account is stored.
        assertNull(OAuthManager.requireInstance().getProgressDialog());
        assertNull(key("ssms_password_recovery_info"));
    }

    @Test
    public void enablingFailsWhenTheSpaceIsGoneBeforeTheSignInReturns() throws Exception {
        signIn.signIn("sub-1234");
        openProvidersFromTheSpacesPage().findPreference(app.getString(R.string.oauth_provider_google_key)).performClick();
        // Work is removed between the provider click and the return from the browser, so enabling
        // meets a missing space.
        app.getSystemService(UserManager.class).removeUser(UserHandle.of(WORK));
        signInInTheBrowser();
        assertEquals("Password recovery could not be turned on.", resultPage());

        // Leaving the screen from the result page leaves the page by going back.
        home.pause().stop();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theOwnerRecoversASpaceThroughTheServerAndSwitchesToIt() throws Exception {
        SsmsServer recovery = StandInDevice.installRecoveryServer(service, WORK);
        // Gives Work a password that the owner then recovers from; storeRecovery stands in for an
        // earlier enabling with account sub-1234.
        service.setSpaceAuth(WORK, 1, "forgotten", null);
        storeRecovery("{\"a\":\"sub-1234\"}");
        signIn.signIn("sub-1234");
        Preference row = settingsRow();
        // settingsRow refreshes the row, so its summary already reflects the stored recovery for
        // Work.
        assertEquals("Recover the password of this space with its account", row.getSummary().toString());
        row.performClick();
        signInInTheBrowser();

        await(() -> service.getCurrentSpace().getIdentifier() == WORK);
        // The recovery server records exactly one recovery, named after Work's id as "space-10".
        assertEquals(Collections.singletonList("space-" + WORK), recovery.recovered());
        // After recovery Work is no longer protected by a password.
        assertFalse(service.isSpaceProtected(WORK));
        assertTrue(ShadowToast.showedToast("The space was recovered."));
    }

    /** Recovery needs the account that enabled it: another account, or none stored, is refused. */
    @Test
    public void anotherAccountThanTheStoredOneIsRefused() throws Exception {
        SsmsServer recovery = StandInDevice.installRecoveryServer(service, WORK);
        storeRecovery("{\"a\":\"sub-1234\"}");
        // The sign-in answers with a different account than the stored one.
        signIn.signIn("sub-other");
        PasswordRecoveryUtils.startRecovery(main(), OAuthProvider.GOOGLE, WORK);
        signInInTheBrowser();
        await(() -> ShadowToast.showedToast("This is not the account that password recovery was set up with."));

        ShadowToast.reset();
        // Empty info means no stored account; it is refused with the same message.
        storeRecovery("");
        // The main field is reused here since main() has already built it.
        PasswordRecoveryUtils.startRecovery(main, OAuthProvider.GOOGLE, WORK);
        signInInTheBrowser();
        await(() -> ShadowToast.showedToast("This is not the account that password recovery was set up with."));
        assertTrue(recovery.recovered().isEmpty());
        // Nothing was recovered and the device is still in space 0.
        assertEquals(0, service.getCurrentSpace().getIdentifier());
    }

    /**
     * Without a network nothing starts; a sign-in left in the browser, or a sign-in server that
     * cannot be reached, ends the sign-in with its message.
     */
    @Test
    public void noNetworkACancelledSignInOrNoSignInServerEndsWithItsMessage() throws Exception {
        // The app runs as Work's user, so the provider page acts for that space.
        runAsUser(WORK);
        PasswordRecoveryFragment providers = openProviders();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored after the no-network check.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        providers.findPreference(app.getString(R.string.oauth_provider_google_key)).performClick();
        assertEquals("Connect to a network to turn on password recovery.", ShadowToast.getTextOfLatestToast());
        // Without a network only a toast shows and no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        providers.findPreference(app.getString(R.string.oauth_provider_google_key)).performClick();
        Intent start = nextActivity();
        Robolectric.buildActivity(activityClass(start), start).setup();
        Intent management = nextActivity();
        // The management activity goes to the background and comes back without any browser
        // answer, which makes it start the sign-in activity with a cancelled result.
        Robolectric.buildActivity(activityClass(management), management).setup().pause().stop()
                .restart().start().resume();
        Intent cancelled = nextActivity();
        Robolectric.buildActivity(activityClass(cancelled), cancelled).setup();
        await(() -> ShadowToast.showedToast("The sign-in was cancelled."));

        // Again in a new process, whose sign-in server cannot be reached.
        signIn.stop();
        // Forgetting the managers and creating one again from main acts like a new process whose
        // settings screen builds its manager anew.
        forgetManagers();
        OAuthManager.getInstance(main);
        providers.findPreference(app.getString(R.string.oauth_provider_google_key)).performClick();
        start = nextActivity();
        Activity activity = Robolectric.buildActivity(activityClass(start), start).setup().get();
        // With the server stopped the started sign-in activity finishes on its own, after which
        // the failure toast is checked.
        await(activity::isFinishing);
        assertEquals("The sign-in failed.", ShadowToast.getTextOfLatestToast());
        assertNull(OAuthManager.requireInstance().getProgressDialog());
    }

    /** A configuration that the app cannot take (no activity of it takes the redirect) ends with its message. */
    @Test
    public void aConfigurationThatTheAppCannotTakeEndsWithItsMessage() throws Exception {
        // Removing the intent filters of AppAuth's redirect receiver leaves no activity of the app
        // to take the redirect.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(
                new ComponentName(app, "net.openid.appauth.RedirectUriReceiverActivity"));
        runAsUser(WORK);
        openProviders().findPreference(app.getString(R.string.oauth_provider_google_key)).performClick();
        Intent start = nextActivity();
        Activity activity = Robolectric.buildActivity(activityClass(start), start).setup().get();
        await(activity::isFinishing);
        assertEquals("Password recovery could not be turned on.", ShadowToast.getTextOfLatestToast());
        assertNull(OAuthManager.requireInstance().getProgressDialog());
    }

    @Test
    public void onAXiaomiDeviceTheSystemsRecoveryTakesOver() {
        // The manufacturer is set and a settings activity is registered for the recovery action
        // with the default category, so resolving the action finds it.
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName system = new ComponentName("com.android.settings", "com.android.settings.XiaomiRecovery");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(system);
        IntentFilter filter = new IntentFilter(XIAOMI_RECOVERY);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(system, filter);
        runAsUser(WORK);
        openProviders().findPreference(app.getString(R.string.oauth_provider_xiaomi_key)).performClick();

        Intent recovery = shadowOf(app).getNextStartedActivity();
        assertEquals(XIAOMI_RECOVERY, recovery.getAction());
        // The started intent carries Work's id as user handle; -1 only appears if the extra is
        // missing.
        assertEquals(WORK, recovery.getIntExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", -1));
    }

    /** The row is removed where recovery is unsupported, disabled for a space without a password. */
    @Test
    public void theRowIsRemovedWhereUnsupportedAndDisabledWithoutAPassword() {
        // Work has no password in this test, so the refreshed row is disabled.
        assertFalse(settingsRow().isEnabled());

        // File-based encryption without the recovery feature counts as unsupported, and refreshing
        // then takes the row off the screen.
        ShadowSystemProperties.override("ro.crypto.type", "file");
        shadowOf(app.getPackageManager()).setSystemFeature("com.lorvadex.android.feature.fbe_password_recovery", false);
        settingsRow();
        assertNull(((SpaceSettings) main.getSupportFragmentManager().findFragmentById(R.id.content))
                .findPreference("password_recovery"));
    }

    /** A space's settings page with the password recovery row, as the settings screens hold it. */
    public static class SpaceSettings extends BaseSettingsFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            Preference row = new Preference(getContext());
            row.setKey("password_recovery");
            screen.addPreference(row);
            setPreferenceScreen(screen);
        }
    }

    /**
     * Builds MainActivity once per test and creates the OAuth manager on it; later calls return
     * the same activity.
     */
    private MainActivity main() {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The settings screens create the manager, on the main screen.
            OAuthManager.getInstance(main);
        }
        return main;
    }

    /**
     * Hands the row and its screen to PasswordRecoveryPreference for Work and refreshes it, so its
     * summary, enabled state or removal match Work's current state.
     */
    private Preference settingsRow() {
        BaseSettingsFragment settings = settingsPage();
        Preference row = settings.findPreference("password_recovery");
        PasswordRecoveryPreference.create(settings, settings.getPreferenceScreen(), row, WORK).refresh();
        return row;
    }

    /**
     * In the space Work, which has a password, the platform's settings open its details page, where
     * its password recovery row leads to the provider page.
     */
    private PasswordRecoveryFragment openProvidersFromTheSpacesPage() {
        runAsUser(WORK);
        // Work gets a password and becomes the current space, then MainActivity opens with
        // extra_space_id so its content is Work's details page.
        service.setSpaceAuth(WORK, 1, "1234", null);
        service.switchSpace(WORK);
        home = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("extra_space_id", WORK)).setup();
        main = home.get();
        ShadowLooper.idleMainLooper();
        ((PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.content))
                .findPreference("pref_password_recovery").performClick();
        ShadowLooper.idleMainLooper();
        // Clears starts made while opening, so the provisioning start is the first one queued
        // afterwards.
        shadowOf(app).clearStartedServices();
        return (PasswordRecoveryFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The result page's summary, once it shows. */
    private String resultPage() throws InterruptedException {
        // The result fragment replaces the provider page only after background work, so it is
        // awaited.
        await(() -> main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PasswordRecoveryResultFragment);
        return ((TextView) main.findViewById(R.id.password_recovery_result_summary)).getText().toString();
    }

    private PasswordRecoveryFragment openProviders() {
        // Opens the provider page on top of a fresh settings page and idles until the transaction
        // is committed.
        PasswordRecoveryUtils.showRecoveryFragment(settingsPage());
        ShadowLooper.idleMainLooper();
        shadowOf(app).clearStartedServices();
        return (PasswordRecoveryFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private BaseSettingsFragment settingsPage() {
        // A new page per call, shown on the activity from main().
        SpaceSettings settings = new SpaceSettings();
        main().showFragment(settings);
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /**
     * The sign-in as the app starts it and the system carries it on: AppAuth's activity opens the
     * browser at the provider's page, where the user signs in; the provider redirects to the app,
     * whose redirect activity hands the answer back, and the sign-in activity takes the result.
     */
    private void signInInTheBrowser() throws Exception {
        // After the browser's answer the redirect hands on the sign-in activity's result intent,
        // which is then built and run.
        answerInTheBrowser();
        Intent result = nextActivity();
        Robolectric.buildActivity(activityClass(result), result).setup();
    }

    /** The sign-in up to the browser's answer, which AppAuth hands on to the sign-in activity. */
    private void answerInTheBrowser() throws Exception {
        // The first activity is the app's sign-in start; building it starts AppAuth's management
        // activity.
        Intent start = nextActivity();
        Robolectric.buildActivity(activityClass(start), start).setup();
        Intent management = nextActivity();
        ActivityController<? extends Activity> manager = Robolectric.buildActivity(activityClass(management),
                management).setup();
        Intent browser = nextActivity();
        // The browser intent's data is the provider's authorization URL; fetching it without
        // following redirects returns the sign-in server's 302 whose Location is the redirect
        // carrying the answer.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Finds the app activity that takes the browsable redirect, as the system would when the
        // browser follows it.
        ResolveInfo receiver = app.getPackageManager().resolveActivity(redirect, 0);
        redirect.setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name);
        // The management activity is paused and stopped while the browser is in front, then
        // resumed with the intent that the redirect activity started.
        manager.pause().stop();
        Robolectric.buildActivity(activityClass(redirect), redirect).setup();
        manager.newIntent(nextActivity()).restart().start().resume();
    }

    /** What enabling stored for the space: the provider's account type and the account. */
    private void storeRecovery(String info) {
        // Writes both keys for Work as enabling would; an empty info string stands for no stored
        // account.
        SpacesManager.SpacesProvider.updateSpaceKey(app.getContentResolver(), "ssms_password_recovery_provider",
                "com.google", WORK);
        SpacesManager.SpacesProvider.updateSpaceKey(app.getContentResolver(), "ssms_password_recovery_info",
                info, WORK);
    }

    private Intent nextActivity() throws InterruptedException {
        // Activities may be started after background work, so the start is awaited before it is
        // taken.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private String key(String key) {
        // Reads a key of Work's space, giving null when the key is absent.
        return SpacesManager.SpacesProvider.readSpaceKey(app.getContentResolver(), key, null, WORK);
    }

    /** The app runs in a space: its process is the space's user's. */
    private static void runAsUser(int userId) {
        // Keeps the app's id within a user and moves it into the given user's range, e.g. app id
        // 10050 for user 10 gives 10 * 100000 + 10050 = 1010050.
        ShadowProcess.setUid(UserHandle.getUid(userId, Process.myUid() % UserHandle.PER_USER_RANGE));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Loads the activity class named in the intent's component, so the tests can build
        // whatever activity the code started.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 2000 rounds, each idling 50 ms of looper time and sleeping 10 ms for background
        // threads, about 20 s of real time at most; the final assert makes a timeout fail with
        // "timed out".
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
