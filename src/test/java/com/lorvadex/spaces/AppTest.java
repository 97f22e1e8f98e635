package com.lorvadex.spaces;

import android.support.v4.content.FileProvider;

import com.lorvadex.android.spaceapplibrary.SpaceAppLibrary;
import com.lorvadex.android.spaceapplibrary.spacecreation.room.SpaceCreationDatabase;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthManager;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthStateManager;
import com.lorvadex.spaces.ssrmurl.SsrmUrlManager;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A Robolectric test that creates the app. Each test is a new process for the app, but the JVM
 * keeps statics: LeakCanary refuses a second install, so the host forgets the first, and the
 * app's singletons that hold the last app's context (the recommended-links manager with its job
 * scheduler, the space app library, the creation database, the sign-in managers) are dropped, and
 * so are the FileProvider's roots, which are another test's directories.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @After
    public void endProcess() {
        LeakCanaryInternals.installedRefWatcher = null;
        ReflectionHelpers.setStaticField(SsrmUrlManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SpaceAppLibrary.class, "instance", null);
        ReflectionHelpers.setStaticField(SpaceCreationDatabase.class, "instance", null);
        ReflectionHelpers.<AtomicReference<WeakReference<?>>>getStaticField(OAuthManager.class, "instance")
                .set(new WeakReference<>(null));
        ReflectionHelpers.<AtomicReference<WeakReference<?>>>getStaticField(OAuthStateManager.class, "instanceRef")
                .set(new WeakReference<>(null));
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }
}
