package com.lorvadex.spaces;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.UserManager;
import android.os.ILorvaDexService;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;

import com.lorvadex.android.sharing.outgoing.OutgoingDialog;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.service.RestrictionsService;
import com.lorvadex.android.ssm.service.SpacesProvider;
import com.lorvadex.android.ssm.service.SpacesService;
import com.lorvadex.openid.server.OpenIdServer;
import com.lorvadex.ssms.server.SsmsServer;
import com.lorvadex.ssrm.server.SsrmServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The device around the app, on Robolectric as its host: the platform's spaces service (package,
 * service, content provider), its system features and the "lorvadex" restrictions service. The
 * platform parts are the stand-ins in stubs/com/lorvadex/android/ssm/service.
 */
public final class StandInDevice {
    public static final String SSM_PACKAGE = "com.lorvadex.android.ssm.service";
    /** How many spaces the device allows, the owner included. */
    public static final int SPACE_LIMIT = 4;
    /** The platform's QR code scanner, which the app starts for a result. */
    public static final String SCAN_ACTION = "com.lorvadex.android.settings.SCAN";
    /** The stand-in platform's version, which the device gives as ro.ss.version. */
    public static final String VERSION = "1.0-stand-in";

    private static final SSLSocketFactory SYSTEM_TRUST = HttpsURLConnection.getDefaultSSLSocketFactory();
    private static SsrmServer store;
    private static OpenIdServer signIn;
    private static SsmsServer recovery;

    /**
     * The platform SDK levels and the features the app checks. Not dual_space_mode: that is
     * another device (two spaces at most, no settings tab).
     */
    private static final String[] FEATURES = {
            "com.lorvadex.android.sdk16", "com.lorvadex.android.sdk17", "com.lorvadex.android.sdk18",
            "com.lorvadex.android.sdk19", "com.lorvadex.android.sdk20", "com.lorvadex.android.sdk21",
            "com.lorvadex.android.sdk22",
            "com.lorvadex.android.platform.v42", "com.lorvadex.android.platform.v43",
            "com.lorvadex.android.feature.custom_apn",
            "com.lorvadex.android.feature.cross_space_notifications",
            "com.lorvadex.android.feature.cross_space_notifications.v2",
            "com.lorvadex.android.feature.delete_user_data",
            "com.lorvadex.android.feature.device_camera",
            "com.lorvadex.android.feature.exclusive_network",
            "com.lorvadex.android.feature.fbe_password_recovery",
            "com.lorvadex.android.feature.fingerprint_switch",
            "com.lorvadex.android.feature.network_type_isolation",
            "com.lorvadex.android.feature.restrict_device_info",
            "com.lorvadex.android.feature.restrict_screenshots",
            "com.lorvadex.android.feature.space_phone"};

    private StandInDevice() {
    }

    /**
     * Installs the device and returns its spaces service, which holds the owner, a running space
     * "Work" and a stopped space "Travel". Call it before anything creates the app, in a test that
     * runs with {@code @LazyApplication(LazyLoad.ON)}: the package and features are then in place
     * when SpacesApplication.onCreate checks for the service. Called later, it still works, but
     * onCreate has already found no service and started no navigator.
     */
    public static SpacesService install() {
        // The system context's package manager shares its state with the app's, which may not
        // exist yet; getApplication() below creates it.
        Context system = ActivityThread.currentActivityThread().getSystemContext();
        ShadowPackageManager packages = shadowOf(system.getPackageManager());
        PackageInfo ssm = new PackageInfo();
        ssm.packageName = SSM_PACKAGE;
        ssm.applicationInfo = new ApplicationInfo();
        ssm.applicationInfo.packageName = SSM_PACKAGE;
        ssm.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        ssm.applicationInfo.enabled = true;
        packages.installPackage(ssm);
        // The platform's agent, which provisions a space from its registration link.
        PackageInfo agent = new PackageInfo();
        agent.packageName = "com.lorvadex.android.agent";
        agent.applicationInfo = new ApplicationInfo();
        agent.applicationInfo.packageName = agent.packageName;
        agent.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        packages.installPackage(agent);
        ShadowSystemProperties.override("ro.ss.version", VERSION);
        for (String name : FEATURES) {
            // hasSystemFeature reads the first, SystemFeatureUtils.getSdkVersion the second.
            packages.setSystemFeature(name, true);
            FeatureInfo feature = new FeatureInfo();
            feature.name = name;
            packages.addSystemAvailableFeature(feature);
        }

        Application app = RuntimeEnvironment.getApplication();
        SpacesService service = new SpacesService(app, "Personal", SPACE_LIMIT);
        int work = service.createSpace("Work", 0x90000000).getIdentifier();
        service.startSpace(work);
        int travel = service.createSpace("Travel", 0x90000000).getIdentifier();
        // The platform's users behind the spaces, with their serial numbers.
        shadowOf(app.getSystemService(UserManager.class)).addUser(work, "Work", 0);
        shadowOf(app.getSystemService(UserManager.class)).addUser(travel, "Travel", 0);
        service.addPhone("0", "SIM 1", sim(1, "SIM 1"));
        SpacesManager.setDefaultService(service);
        // The platform's QR scanner, and the system's settings (Wi-Fi) and browser that the error
        // dialogs open.
        addActivity(packages, new ComponentName("com.lorvadex.android.settings",
                "com.lorvadex.android.settings.ScanActivity"), new IntentFilter(SCAN_ACTION));
        addActivity(packages, new ComponentName("com.android.settings", "com.android.settings.WifiSettings"),
                new IntentFilter(Settings.ACTION_WIFI_SETTINGS));
        // The platform's outgoing sharing dialog, where shared items are moved to another space.
        addActivity(packages, new ComponentName("com.lorvadex.android.sharing", OutgoingDialog.class.getName()),
                new IntentFilter(OutgoingDialog.ACTION));
        // The browser is a signed package, as the sign-in's browser selection needs.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.android.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.signatures = new Signature[]{new Signature("b0")};
        packages.installPackage(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        addActivity(packages, new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"), web);
        // The agent's provisioning service, which a space runs to update its provisioning.
        ComponentName provisioning = new ComponentName(agent.packageName, "com.lorvadex.android.agent.ProvisionService");
        packages.addServiceIfNotPresent(provisioning);
        packages.addIntentFilterForService(provisioning,
                new IntentFilter("com.lorvadex.android.intent.ACTION_PROVISION_UPDATE"));
        ContentProviderController.of(new SpacesProvider(service)).create(SpacesProvider.AUTHORITY);
        // The user restrictions that the platform offers, with those of its device-info and
        // screenshot features.
        ShadowServiceManager.addBinderService("lorvadex", ILorvaDexService.class, new RestrictionsService(
                Collections.<String>emptyList(), Arrays.asList("no_printing", "no_config_location",
                        "ss_no_read_deviceinfo", "ss_no_screenshot")));
        return service;
    }

    /** The subscription of a SIM card in the device. */
    public static SubscriptionInfo sim(int subscriptionId, String carrier) {
        return SubscriptionInfoBuilder.newBuilder().setId(subscriptionId).setDisplayName(carrier)
                .setCarrierName(carrier).buildSubscriptionInfo();
    }

    private static void addActivity(ShadowPackageManager packages, ComponentName component, IntentFilter filter) {
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    /**
     * Starts the stand-in store server (SSRM) on this machine, points the app's setting
     * persist.sys.ssrm_server at it and lets the device trust its certificate.
     */
    public static SsrmServer installStore() {
        try {
            store = new SsrmServer();
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the store server", e);
        }
        ShadowSystemProperties.override("persist.sys.ssrm_server", store.host());
        HttpsURLConnection.setDefaultSSLSocketFactory(store.trust());
        return store;
    }

    /**
     * Starts the stand-in sign-in provider (an OpenID server) on this machine, points the app's
     * setting persist.sys.oauth_server at it and lets the device trust its certificate.
     */
    public static OpenIdServer installSignIn() {
        try {
            signIn = new OpenIdServer();
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the sign-in server", e);
        }
        ShadowSystemProperties.override("persist.sys.oauth_server", signIn.host());
        HttpsURLConnection.setDefaultSSLSocketFactory(signIn.trust());
        return signIn;
    }

    /**
     * Starts the stand-in spaces management server (SSMS), which asks the sign-in server (after
     * installSignIn) whose tokens it gets and tells the spaces service of each recovery, and
     * registers a space with it: the space's ssms_server_url, ssms_registration_id and sscm_host.
     */
    public static SsmsServer installRecoveryServer(SpacesService service, int spaceId) {
        try {
            recovery = new SsmsServer(signIn::accountOf, service::spaceRecovered);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the spaces management server", e);
        }
        String registrationId = "space-" + spaceId;
        recovery.register(registrationId);
        Application app = RuntimeEnvironment.getApplication();
        SpacesManager.SpacesProvider.updateSpaceKey(app.getContentResolver(), "ssms_server_url", recovery.url(), spaceId);
        SpacesManager.SpacesProvider.updateSpaceKey(app.getContentResolver(), "ssms_registration_id",
                registrationId, spaceId);
        SpacesManager.SpacesProvider.updateSpaceKey(app.getContentResolver(), "sscm_host", "127.0.0.1", spaceId);
        return recovery;
    }

    /**
     * Runs the app's pending jobs, as the system's job scheduler does once their network constraint
     * is met: each job's service is bound and started with the job's parameters.
     */
    public static void runJobs(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            JobService service = (JobService) Robolectric.buildService(serviceClass(job)).create().get();
            service.onBind(new Intent());
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                    false, false, false, null, null, null));
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(JobInfo job) {
        try {
            return (Class<? extends Service>) Class.forName(job.getService().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JVM keeps statics between tests: later SpacesManagers bind again, as on a plain host. */
    public static void uninstall() {
        OutgoingDialog.RECEIVED.clear();
        SpacesManager.setDefaultService(null);
        if (store != null) {
            store.stop();
            store = null;
        }
        if (signIn != null) {
            signIn.stop();
            signIn = null;
        }
        if (recovery != null) {
            recovery.stop();
            recovery = null;
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(SYSTEM_TRUST);
    }
}
