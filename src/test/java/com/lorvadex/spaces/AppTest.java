package com.lorvadex.spaces;

import com.lorvadex.spaces.passwordrecovery.oauth.OAuthManager;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthStateManager;
import com.lorvadex.spaces.ssrmurl.SsrmUrlManager;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A Robolectric test that creates the app. Each test is a new process for the app, but the JVM
 * keeps statics: LeakCanary refuses a second install, so the host forgets the first, and the
 * recommended-links manager of the last app, with its job scheduler, is dropped, and so are its
 * sign-in managers (the settings tab makes them), which hold the last app's sign-in settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @After
    public void endProcess() {
        LeakCanaryInternals.installedRefWatcher = null;
        ReflectionHelpers.setStaticField(SsrmUrlManager.class, "instance", null);
        ReflectionHelpers.<AtomicReference<WeakReference<?>>>getStaticField(OAuthManager.class, "instance")
                .set(new WeakReference<>(null));
        ReflectionHelpers.<AtomicReference<WeakReference<?>>>getStaticField(OAuthStateManager.class, "instanceRef")
                .set(new WeakReference<>(null));
    }
}
