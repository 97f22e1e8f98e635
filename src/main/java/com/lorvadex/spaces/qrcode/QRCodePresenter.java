/*
 * Drives the flow from scanning a code to opening a space. startScan first runs
 * checkCanCreateSpace, then registers permission callbacks and asks for the camera permission
 * under request code 90, and it launches the scanner intent only when that grant arrives. A
 * scanned string is resolved asynchronously by the data source, which answers through onResult. A
 * non-empty uri is shown, and an empty one produces the invalid-uri message. As
 * PermissionRequester, it forwards permission requests and rationale queries to the view.
 */
package com.lorvadex.spaces.qrcode;

import android.Manifest;
import android.content.Intent;

import com.lorvadex.spaces.R;
import com.lorvadex.spaces.datasource.SpacesDataSource;
import com.lorvadex.spaces.network.NetworkChecker;
import com.lorvadex.spaces.permission.PermissionHandler;
import com.lorvadex.spaces.permission.PermissionInfo;
import com.lorvadex.spaces.permission.PermissionRequester;
import com.lorvadex.spaces.permission.fragment.FragmentPermissionInfo;
import com.lorvadex.spaces.permission.fragment.PermissionManager;

public class QRCodePresenter implements SpacesDataSource.StringCallback, PermissionRequester, QRCodeContract.Presenter {

   private QRCodeContract.View view;
   private NetworkChecker networkChecker;
   private SpacesDataSource dataSource;
   private PermissionHandler permissionManager;

   public QRCodePresenter(QRCodeContract.View view, NetworkChecker networkChecker, SpacesDataSource dataSource, PermissionHandler permissionManager) {
      this.view = view;
      this.networkChecker = networkChecker;
      this.dataSource = dataSource;
      this.permissionManager = permissionManager;
   }

   @Override
   public boolean checkCanCreateSpace() {
      if (dataSource.getCurrentSpace() == null) {
         view.showNoSpace();
         return false;
      }

      if (!dataSource.canAddSpace()) {
         view.showSpaceCreationDisabled();
         return false;
      }

      if (!networkChecker.isConnected()) {
         view.showNoInternet();
         return false;
      }

      if (!dataSource.canAddMoreUsers()) {
         view.showSpacesLimitReached();
         return false;
      }

      return true;
   }

   @Override
   public void startScan() {
      if(checkCanCreateSpace()) {
         // The intent is built before the request so that the grant callback can capture it, and
         // every call replaces the permission listeners.
         final Intent intent = view.createScanIntent();
         permissionManager.setListeners(this, new PermissionManager.PermissionCallbacks() {

            @Override
            public void onPermissionGranted(int requestCode, PermissionInfo info) {
               // Only a grant for code 90 launches the scanner.
               if (requestCode == 90) {
                  view.launchScanner(intent);
               }
            }

            @Override
            public void onPermissionDeniedPermanently() {
               permissionManager.openAppSettings();
            }
         });
         requestCameraPermission();
      }
   }

   public void requestCameraPermission() {
      // Code 90 must match the checks in the grant callback and in onRequestPermissionsResult.
      permissionManager.requestPermissionIfNeeded(Manifest.permission.CAMERA, new FragmentPermissionInfo(-1), 90);
   }

   @Override
   public void onScanResult(String uri) {
      dataSource.resolveUriAsync(uri, this);
   }

   @Override
   public void openSpaceUrl(String uri) {
      view.showUri(uri);
   }

   @Override
   public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
      // Results for any other request code are dropped here.
      if (code == 90) {
         permissionManager.onRequestPermissionsResult(code, permissions, grantResults);
      }
   }

   @Override
   public void requestPermission(String permission, int requestCode) {
      view.requestPermission(permission, requestCode);
   }

   @Override
   public boolean shouldShowRationale(String permission) {
      return view.shouldShowRationale(permission);
   }

   @Override
   public void onResult(String uri) {
      // An empty string is treated as an unresolved uri.
      if (!uri.equals("")) {
         openSpaceUrl(uri);
      } else {
         view.showMessage(R.string.sal_uri_invalid);
      }
   }
}
