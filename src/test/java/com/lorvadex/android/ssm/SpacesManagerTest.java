/*
 * Checks two parts of the manager library without installing a device. SpacesManager must refuse a
 * call whose SDK feature or capability the package manager does not report, naming the missing one
 * in its message, and UserUriUtils must rewrite the user id in a content URI's authority. refusal
 * runs a call and returns the UnsupportedOperationException message, failing the test if nothing
 * is thrown.
 */
package com.lorvadex.android.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;

import com.lorvadex.spaces.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SpacesManagerTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String refusal(Runnable call) {
        try {
            call.run();
        } catch (UnsupportedOperationException e) {
            return e.getMessage();
        }
        fail("the named call was not refused");
        // Never reached, because fail throws; the return only satisfies Java's rule that the
        // method return a value.
        return null;
    }

    @Test
    public void namedCallsNeedThePlatformSdkAndTheirFeatures() {
        SpacesManager manager = new SpacesManager(context);
        final SpaceDescriptor descriptor = new SpaceDescriptor.Builder(context).setName("Work").build();

        assertTrue(refusal(() -> manager.createSpace(descriptor)).contains("SDK 16"));

        // With the SDK feature now reported, the next refusal has to name the missing custom APN
        // feature instead.
        shadowOf(context.getPackageManager()).setSystemFeature("com.lorvadex.android.sdk16", true);
        assertTrue(refusal(() -> manager.configAPN(UserHandle.of(10), new Bundle(), 1))
                .contains("com.lorvadex.android.feature.custom_apn"));
    }

    @Test
    public void aUrisUserIdIsReplacedWhateverItsLength() {
        // Replacing 10 with 5 shortens the prefix by one digit, and the second case adds a prefix
        // where there was none.
        assertEquals("content://5@com.android.contacts/contacts",
                UserUriUtils.addUserIdToUri(Uri.parse("content://10@com.android.contacts/contacts"), 5).toString());
        assertEquals("content://10@com.android.contacts/contacts",
                UserUriUtils.addUserIdToUri(Uri.parse("content://com.android.contacts/contacts"), 10).toString());
    }
}
