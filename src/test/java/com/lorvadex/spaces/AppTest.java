package com.lorvadex.spaces;

import com.lorvadex.spaces.ssrmurl.SsrmUrlManager;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * A Robolectric test that creates the app. Each test is a new process for the app, but the JVM
 * keeps statics: LeakCanary refuses a second install, so the host forgets the first, and the
 * recommended-links manager of the last app, with its job scheduler, is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @After
    public void endProcess() {
        LeakCanaryInternals.installedRefWatcher = null;
        ReflectionHelpers.setStaticField(SsrmUrlManager.class, "instance", null);
    }
}
