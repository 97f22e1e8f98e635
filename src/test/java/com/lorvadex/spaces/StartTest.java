package com.lorvadex.spaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import com.lorvadex.spaces.main.CompatibilityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutTheSpacesServiceTheAppShowsItsNoSpacesDialog() {
        Activity activity = Start.launch();
        assertEquals(CompatibilityActivity.class, activity.getClass());

        Dialog dialog = Start.openDialog();
        List<String> texts = Start.visibleTexts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Spaces not available"));

        dialog.cancel();
        assertTrue(shadowOf(activity).isFinishing());
    }
}
