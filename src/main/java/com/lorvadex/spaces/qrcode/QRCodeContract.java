/*
 * Pairs a presenter, which checks whether a space can be created, runs a camera-gated scan and
 * resolves the scanned text, with a view that requests permissions, launches the scanner and shows
 * the outcome.
 */
package com.lorvadex.spaces.qrcode;

import android.content.Intent;

/**
 * QRCodePresenter implements Presenter and calls into a View, the screen that hosts the scan.
 */
public interface QRCodeContract {

   interface Presenter {

      void startScan();

      void onScanResult(String uriString);

      boolean checkCanCreateSpace();

      void openSpaceUrl(String url);

      /**
       * QRCodePresenter acts only on results for its own request code.
       */
      void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults);
   }

   interface View {

      void requestPermission(String permission, int requestCode);

      boolean shouldShowRationale(String permission);

      void showSpacesLimitReached();

      void showNoSpace();

      void showSpaceCreationDisabled();

      void showNoInternet();

      void launchScanner(Intent intent);

      /**
       * The view builds this intent, and the presenter hands it back to launchScanner once the
       * camera grant arrives.
       */
      Intent createScanIntent();

      void showMessage(int stringId);

      void showUri(String value);
   }
}
