package com.lorvadex.spaces;

import com.squareup.leakcanary.internal.LeakCanaryInternals;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A Robolectric test that creates the app. Each test is a new process for the app, but the JVM
 * keeps library statics: LeakCanary refuses a second install, so the host forgets the first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @After
    public void endProcess() {
        LeakCanaryInternals.installedRefWatcher = null;
    }
}
