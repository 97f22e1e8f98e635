package com.lorvadex.spaces.qrcode;

import android.content.Intent;

/**
 * QRCodePresenter implements View2 and calls into a Presenter, which it stores as its view. Keep
 * the roles in mind when adding methods to either side.
 */
public interface QRCodeContract {

   interface View2 {

      void showPermissionDenied();

      void showScanResult(String uriString);

      boolean hasCameraPermission();

      void showError(String uri);

      void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults);
   }

   interface Presenter {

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
