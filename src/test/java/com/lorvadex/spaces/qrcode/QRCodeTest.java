/*
 * Exercises the QR features: the main screen's scan, reached through MainActivity's private
 * qrPresenter field, and QRCodeActivity, which draws a link as a code. Scan tests call start
 * first, which installs the device, sets the intro flag, runs AsyncTask work inline and launches
 * the main screen. No scanner really runs: answerScan feeds the scanned text back as an activity
 * result. Graphics run in native mode, so the drawn bitmap holds real pixels that ZXing's reader
 * can decode.
 */
package com.lorvadex.spaces.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorvadex.spaces.AppTest;
import com.lorvadex.spaces.StandInDevice;
import com.lorvadex.spaces.Start;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.clock.ActivityCreateHiddenSpace;
import com.lorvadex.spaces.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Scanning a space's QR code from the main screen, and showing a space link as a QR code. */
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeTest extends AppTest {
    /**
     * Main screen launched by start; scan and answerScan read it.
     */
    private MainActivity activity;

    /**
     * Called by each scan test; the QR display test runs without the device.
     */
    private void start() {
        StandInDevice.install();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("intro_run", true).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = (MainActivity) Start.launch();
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
        ShadowPausedAsyncTask.reset();
    }

    /** What the main screen's scan does: the QR presenter's gate, then the camera and the scanner. */
    private void scan() {
        // The presenter is a private field of the activity, so it is read through reflection.
        QRCodeContract.Presenter qr = ReflectionHelpers.getField(activity, "qrPresenter");
        qr.startScan();
    }

    /** The platform's scanner answers with the text it read. */
    private void answerScan(String text) {
        // The next activity started for a result must be the scanner action; its RESULT_OK answer
        // carries the text in SCAN_RESULT.
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(StandInDevice.SCAN_ACTION, scanner.intent.getAction());
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aScannedSpaceLinkStartsTheCreationOnceTheCameraIsAllowed() {
        start();
        scan();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The same request code 90 is passed back in onRequestPermissionsResult below.
        assertEquals(90, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The grant is recorded before the reply, so a permission check made while handling the
        // reply sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(90, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        answerScan("vendor.example/registerSpace?server=sss3.vendor.example");
        Intent creation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCreateHiddenSpace.class.getName(), creation.getComponent().getClassName());
        assertEquals("https://vendor.example/registerSpace?server=sss3.vendor.example", creation.getStringExtra("space_url"));
    }

    @Test
    public void aScannedTextThatIsNoSpaceLinkIsRefused() {
        start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scan();
        answerScan("https://vendor.example/news");
        assertEquals("The scanned code is not a space link.", ShadowToast.getTextOfLatestToast());
        // Any started activity must be implicit, so no app screen such as the creation screen was
        // opened.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }

    @Test
    public void aCameraDeniedForGoodTwiceLeadsToTheAppSettings() {
        start();
        // Two denials in a row: after the first the last started activity is not the app details
        // settings, after the second it is.
        for (int i = 0; i < 2; i++) {
            scan();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            activity.onRequestPermissionsResult(90, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            Intent last = null;
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                last = next;
            }
            assertEquals(i == 1, Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(last.getAction()));
        }
    }

    @Test
    public void withoutANetworkTheScanStopsAtTheGate() {
        start();
        // With no active network the scan stops at a dialog before any camera permission is
        // requested.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        scan();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(Start.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("No internet connection"));
    }

    @Test
    public void aSpaceLinkIsShownAsItsQRCode() throws Exception {
        String link = "https://vendor.example/registerSpace?server=sss4.vendor.example";
        Activity shown = Robolectric.buildActivity(QRCodeActivity.class,
                new Intent().putExtra(Intent.EXTRA_TEXT, link)).setup().get();
        Bitmap code = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        // Copies the ARGB pixels row by row, using the width as stride, into the array that
        // RGBLuminanceSource reads.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        // Decoding the drawn code must give back the exact link.
        assertEquals(link, new QRCodeReader().decode(image).getText());

        // Without EXTRA_TEXT the activity finishes at once and shows a toast.
        Activity empty = Robolectric.buildActivity(QRCodeActivity.class, new Intent()).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals("This link cannot be shown as a QR code.", ShadowToast.getTextOfLatestToast());
    }
}
