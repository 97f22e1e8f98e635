package com.lorvadex.spaces.qrcode;

import android.content.Intent;

/**
 * QRCodePresenter implements Presenter and calls into a View, the screen that hosts the scan.
 */
public interface QRCodeContract {

   interface Presenter {

      void showPermissionDenied();

      void showScanResult(String uriString);

      boolean hasCameraPermission();

      void showError(String uri);

      void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults);
   }

   interface View {

      void showCode(String rationaleId, int actionId);

      boolean isValidUri(String uri);

      void showCameraRequired();

      void showNoSpace();

      void showNoNetwork();

      void showNotLoggedIn();

      void startActivityIntent(Intent intent);

      Intent createIntent();

      void showMessage(int stringId);

      void showUri(String value);
   }
}
