/*
 * Follows a share from another app: the system resolves the send intent to one of the app's
 * activities, which checks the items, copies them under the app's files into a numbered directory
 * and hands the copies to OutgoingDialog, whose answer the tests read. Refused shares show an
 * alert with a matching message, start nothing for a result and finish the activity once the alert
 * is dismissed. Each test runs on a freshly installed device with AsyncTasks inline, and both are
 * undone afterwards.
 */
package com.lorvadex.spaces.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.lorvadex.android.sharing.outgoing.OutgoingDialog;
import com.lorvadex.spaces.AppTest;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.StandInContent;
import com.lorvadex.spaces.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Shares from other apps: checked, copied into the app's files and handed to the outgoing dialog. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SharingExternalTest extends AppTest {
    private Context app;

    @Before
    public void installDevice() {
        StandInDevice.install();
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
        ShadowPausedAsyncTask.reset();
    }

    private static Uri file(String name, String content) throws IOException {
        // Writes to external storage and returns a file URI; writing the same name again
        // overwrites it.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return Uri.fromFile(file);
    }

    /** Another app's share, to the activity that the system picks for it. */
    private Activity share(Intent intent) throws ClassNotFoundException {
        List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(intent, 0);
        // Exactly one activity must handle the intent, so the target comes from the app's manifest
        // filters rather than being named by the test.
        assertEquals(1, targets.size());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(targets.get(0).activityInfo.name);
        // setup takes the activity through create, start and resume; idling then runs whatever it
        // posted to the main looper.
        Activity activity = Robolectric.buildActivity(target, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Intent sendAll(String type, Uri... uris) {
        // All the URIs travel as one EXTRA_STREAM list in a single multi-item share.
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType(type)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
    }

    @Test
    public void aSharedImageIsCopiedAndHandedToTheOutgoingDialog() throws Exception {
        Activity activity = share(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, file("photo.png", "png bytes")));
        Intent received = OutgoingDialog.answer(activity);

        List<Uri> images = received.getParcelableArrayListExtra("extra_image_stream");
        // The copy is offered through the app's file provider under external_files/0, the first
        // share's directory, and holds the same bytes as the original.
        assertEquals(Uri.parse("content://com.lorvadex.spaces.fileprovider/external_files/0/photo.png"), images.get(0));
        assertArrayEquals("png bytes".getBytes(),
                Files.readAllBytes(new File(app.getFilesDir(), "external_files/0/photo.png").toPath()));
        // The share activity finishes once it has handed the copy on.
        assertTrue(activity.isFinishing());
    }

    /** Another app's content URIs, two and then one: each batch is read, copied into its own directory and sent. */
    @Test
    public void contentUrisOfAnotherAppAreCopiedAndHandedToTheOutgoingDialog() throws Exception {
        // The URIs below use this authority together with the names of the files written next.
        StandInContent.installFiles("com.example.files");
        file("a.txt", "first");
        file("b.txt", "second");
        file("c.txt", "third");
        Uri other = Uri.parse("content://com.example.files/");
        Intent both = OutgoingDialog.answer(share(sendAll("text/plain",
                Uri.withAppendedPath(other, "a.txt"), Uri.withAppendedPath(other, "b.txt"))));
        Intent one = OutgoingDialog.answer(share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(other, "c.txt"))));

        // The first share goes to directory 0 and the second to directory 1, and each file keeps
        // its name.
        Uri copies = Uri.parse("content://com.lorvadex.spaces.fileprovider/external_files");
        assertEquals(Arrays.asList(Uri.withAppendedPath(copies, "0/a.txt"), Uri.withAppendedPath(copies, "0/b.txt")),
                both.getParcelableArrayListExtra("extra_file_stream"));
        assertEquals(Arrays.asList(Uri.withAppendedPath(copies, "1/c.txt")), one.getParcelableArrayListExtra("extra_file_stream"));
        // Reading b.txt back shows that the second file of a batch is copied as well.
        assertArrayEquals("second".getBytes(),
                Files.readAllBytes(new File(app.getFilesDir(), "external_files/0/b.txt").toPath()));
    }

    @Test
    public void vCardsGoAsContacts() throws Exception {
        // vCards are sent by file name in the contacts extra rather than as file URIs.
        Activity activity = share(sendAll("text/x-vcard", file("ann.vcf", "BEGIN:VCARD"), file("bob.vcf", "BEGIN:VCARD")));
        Intent received = OutgoingDialog.answer(activity);

        assertEquals(Arrays.asList("ann.vcf", "bob.vcf"), received.getStringArrayListExtra("extra_contacts_stream"));
    }

    /** Unreadable, mixed or the app's own: each is refused with its message, and nothing is sent. */
    @Test
    public void refusedSharesShowTheirMessage() throws Exception {
        // Never written, so reading it fails.
        Uri missing = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "gone.png"));
        // A path inside the app's own data directory.
        Uri own = Uri.fromFile(new File(app.getApplicationInfo().dataDir, "shared_prefs/x.png"));
        // Each case pairs a share with its expected message: an unreadable file, an image and an
        // audio file in one share, and the app's own file.
        Object[][] cases = {
                {sendAll("*/*", missing), R.string.sharing_error_file_io_message},
                {sendAll("*/*", file("photo.png", "png"), file("song.mp3", "mp3")), R.string.sharing_error_file_type_message},
                {sendAll("*/*", own), R.string.sharing_error_uri_message}};
        for (Object[] refused : cases) {
            Activity activity = share((Intent) refused[0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

            assertEquals(app.getString((Integer) refused[1]), shadowOf(dialog).getMessage().toString());
            // A refused share starts no activity for a result.
            assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
            // Dismissing the alert and idling the main looper is what finishes the activity.
            dialog.dismiss();
            ShadowLooper.idleMainLooper();
            assertTrue(activity.isFinishing());
        }
        // None of the three refusals reached the outgoing dialog.
        assertTrue(OutgoingDialog.RECEIVED.isEmpty());
    }
}
