/*
 * Sends the boot broadcast as different users by changing the process uid and checks which boots
 * start NotificationService: user 10 starts nothing, while user 0 starts it. The device is
 * installed inside the test, before the first broadcast, and removed after it.
 */
package com.lorvadex.spaces.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

import com.lorvadex.spaces.AppTest;
import com.lorvadex.spaces.StandInDevice;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** The boot broadcast starts the navigator's service for the owner only. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BootTest extends AppTest {
    @After
    public void removeDevice() {
        StandInDevice.uninstall();
    }

    private Intent boot(int userId) {
        // Keeps the app id and swaps in the given user id, so the app runs as that user when the
        // broadcast arrives.
        ShadowProcess.setUid(UserHandle.getUid(userId, UserHandle.getAppId(Process.myUid())));
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so that only a service started by this broadcast is returned; null means none
        // was started.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheServiceForTheOwnerOnly() {
        StandInDevice.install();
        assertNull(boot(10));
        assertEquals(NotificationService.class.getName(), boot(0).getComponent().getClassName());
    }
}
