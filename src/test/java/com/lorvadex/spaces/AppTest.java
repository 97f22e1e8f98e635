package com.lorvadex.spaces;

import android.support.v4.content.FileProvider;

import com.lorvadex.spaces.passwordrecovery.oauth.OAuthManager;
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
 * keeps statics: LeakCanary refuses a second install, so the host forgets the first, the
 * recommended-links manager of the last app, with its job scheduler, is dropped, and so are the
 * FileProvider's roots and the recovery manager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @After
    public void endProcess() {
        LeakCanaryInternals.installedRefWatcher = null;
        ReflectionHelpers.setStaticField(SsrmUrlManager.class, "instance", null);
        // FileProvider keeps each authority's roots, which are another test's directories.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The recovery manager holds the activity of the process that made it.
        ReflectionHelpers.<AtomicReference<WeakReference<?>>>getStaticField(OAuthManager.class, "instance")
                .set(new WeakReference<>(null));
    }
}
