/*
 * Launches the app with no device installed and checks that it opens CompatibilityActivity with
 * its "Spaces not available" dialog, and that cancelling the dialog finishes the activity once the
 * main looper has run.
 */
package com.lorvadex.spaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.lorvadex.spaces.main.CompatibilityActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

public class StartTest extends AppTest {

    @Test
    public void withoutTheSpacesServiceTheAppShowsItsNoSpacesDialog() {
        Activity activity = Start.launch();
        assertEquals(CompatibilityActivity.class, activity.getClass());

        Dialog dialog = Start.openDialog();
        List<String> texts = Start.visibleTexts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Spaces not available"));

        dialog.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
