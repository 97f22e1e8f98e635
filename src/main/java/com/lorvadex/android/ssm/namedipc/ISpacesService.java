package com.lorvadex.android.ssm.namedipc;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;

import com.lorvadex.android.ssm.SpaceDescriptor;
import com.lorvadex.android.ssm.SpaceInfo;

import java.util.List;
import java.util.Map;

/**
 * Each method is called on the LorvaDex service as a named IPC. The annotations are retained
 * at runtime and state the minimum Space SDK version and any system features a call needs.
 */
public interface ISpacesService {

  /**
   * Version numbers are written as strings; keep the same numeric form when adding methods.
   */
  @SinceSdk(since = "16")
  public Map<String, String> getQuickDeviceInfo();

  @SinceSdk(since = "16")
  public Map<String, String> getFullDeviceInfo();

  /**
   * Installs an app to the specified Space.
   *
   * @param path The URI of the APK file.
   * @param targetUser the Space to install the app into
   */
  @SinceSdk(since = "16")
  public void installApp(Uri path, UserHandle targetUser);

  /**
   * Enables or disables password recovery for a Space.
   *
   * @param adminuser the user ID
   * @param enable enable password recovery
   */
  @SinceSdk(since = "16")
  public void setSpacePasswordRecovery(int adminuser, boolean enable);

  /**
   * Returns whether password recovery has been enabled.
   *
   * @return True if the functionality has been enabled, false otherwise.
   */
  @SinceSdk(since = "16")
  public boolean isSpacePasswordRecoveryEnabled(int adminuser);

  /**
   * Generate an authentication token for the specified Space.
   *
   * @param spaceId identifier of the Space generating the token for
   * @param spaceAuthType type of authentication
   * @return authentication token
   */
  @SinceSdk(since = "20")
  public String generateSpaceAuth(int spaceId, int spaceAuthType);

  /**
   * This method can be used to create a new space.
   *
   * @param spaceDescriptor specification of the new space
   * @return {@link SpaceInfo} of the new space
   */
  @SinceSdk(since = "16")
  public SpaceInfo createSpace(SpaceDescriptor spaceDescriptor);

  /**
   * This is the only method without a SinceSdk annotation, so no minimum version is declared for
   * it.
   */
  @Deprecated
  public boolean switchSpaceOEM(int spaceId);

  /**
   * Return all spaces.
   *
   * @param includeSpaceOS True if it should return a space for the space OS as well.
   *
   * @return A List of space info objects
   */
  @SinceSdk(since = "18")
  public List<SpaceInfo> getSpaces(boolean includeSpaceOS);

  @SinceSdk(since = "17")
  public void maskSystemFeature(String feature);

  @SinceSdk(since = "17")
  public void resetSystemFeatures();

  @SinceSdk(since = "17")
  public FeatureInfo[] getSystemAvailableFeatures();

  @SinceSdk(since = "17")
  public void forceSscmConnection(int timeout, String[] messages);

  @SinceSdk(since = "17")
  void setCameraMode(UserHandle targetUser, int mode);

  @SinceSdk(since = "17")
  int getCameraMode(UserHandle targetUser);

  @SinceSdk(since = "17")
  boolean isDeviceWideCameraDisabled();

  /**
   * Needs the custom_apn system feature in addition to the SDK version.
   */
  @RequiresFeature(features = "com.lorvadex.android.feature.custom_apn")
  @SinceSdk(since = "16")
  long configAPN(UserHandle targetUser, Bundle extras, int defaultApn);

  @RequiresFeature(features = "com.lorvadex.android.feature.custom_apn")
  @SinceSdk(since = "17")
  Bundle getAPNConfig(UserHandle targetUser);

  @SinceSdk(since = "17")
  void setWifiConfig(UserHandle targetUser, Bundle extras);

  @SinceSdk(since = "17")
  void clearWifiConfig(UserHandle targetUser, boolean shutdownNetwork);

  /**
   * Fingerprint Switch Service
   */
  @SinceSdk(since = "18")
  boolean isFingerprintSwitchOn();

  @SinceSdk(since = "18")
  boolean setFingerprintSwitchMode(boolean newState);

  @SinceSdk(since = "21")
  void setUninstallBlocked(String packageName, boolean block, UserHandle targetUser);

  /**
   * Cross Space Notification stuff.
   */
  @SinceSdk(since = "22")
  int notifyAsSpace(String pkg, int uid, String tag, int id, Notification notification, UserHandle targetUser);

  @SinceSdk(since = "22")
  void cancelNotificationAsPkgInSpace(String pkg, int uid, String tag, int id, UserHandle targetUser);

  /**
   * cancelNotificationAsSpace and notifySpacePushNotification need only SDK 19, while
   * notifyAsSpace and cancelNotificationAsPkgInSpace above need 22.
   */
  @SinceSdk(since = "19")
  void cancelNotificationAsSpace(String tag, int uid, UserHandle targetUser);

  @SinceSdk(since = "19")
  void notifySpacePushNotification(int spaceId, Notification notification);

  /**
   * Both notification stack methods also require the cross_space_notifications.v2 feature.
   */
  @RequiresFeature(features = "com.lorvadex.android.feature.cross_space_notifications.v2")
  @SinceSdk(since = "19")
  int setNotificationStackSpace(UserHandle space);

  @RequiresFeature(features = "com.lorvadex.android.feature.cross_space_notifications.v2")
  @SinceSdk(since = "19")
  UserHandle getNotificationStackCurrentSpace();


  /**
   * Stop a service in a specific Space.
   */
  @SinceSdk(since = "19")
  int stopServiceInSpace(Intent service, UserHandle space);

  @SinceSdk(since = "19")
  int stopSpace(UserHandle space);

  /**
   * Asks the service rather than the local PackageManager.
   */
  @SinceSdk(since = "19")
  boolean hasSystemFeature(String feature);
}
