package com.lorvadex.spaces;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.os.a.a_2;

import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.service.RestrictionsService;
import com.lorvadex.android.ssm.service.SpacesProvider;
import com.lorvadex.android.ssm.service.SpacesService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;
import java.util.Collections;

/**
 * The device around the app, on Robolectric as its host: the platform's spaces service (package,
 * service, content provider), its system features and the "lorvadex" restrictions service. The
 * platform parts are the stand-ins in stubs/com/lorvadex/android/ssm/service.
 */
public final class StandInDevice {
    public static final String SSM_PACKAGE = "com.lorvadex.android.ssm.service";
    /** How many spaces the device allows, the owner included. */
    public static final int SPACE_LIMIT = 4;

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
        for (String name : FEATURES) {
            // hasSystemFeature reads the first, SystemFeatureUtils.getSdkVersion the second.
            packages.setSystemFeature(name, true);
            FeatureInfo feature = new FeatureInfo();
            feature.name = name;
            packages.addSystemAvailableFeature(feature);
        }

        Application app = RuntimeEnvironment.getApplication();
        SpacesService service = new SpacesService(app, "Personal", SPACE_LIMIT);
        service.startSpace(service.createSpace("Work", 0x90000000).getIdentifier());
        service.createSpace("Travel", 0x90000000);
        service.addPhone("0", "SIM 1");
        SpacesManager.setDefaultService(service);
        ContentProviderController.of(new SpacesProvider(service)).create(SpacesProvider.AUTHORITY);
        ShadowServiceManager.addBinderService("lorvadex", a_2.class, new RestrictionsService(
                Collections.<String>emptyList(), Arrays.asList("no_printing", "no_config_location")));
        return service;
    }

    /** The JVM keeps statics between tests: later SpacesManagers bind again, as on a plain host. */
    public static void uninstall() {
        SpacesManager.setDefaultService(null);
    }
}
