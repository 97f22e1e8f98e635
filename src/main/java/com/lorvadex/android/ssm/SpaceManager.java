/*
 * Declares operations on spaces, each identified by a UserHandle: creating, starting, switching,
 * stopping and removing them; reading SpaceInfo, serial numbers and restrictions; and per-space
 * settings such as icons, camera mode, notifications, APN configuration and SIM assignment through
 * PhoneHandle. The progress code uses only getSpaceInfo and getRestrictions. With them it decides
 * whether a created space is the stored one and whether it is already accessible.
 */
package com.lorvadex.android.ssm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;

import java.util.List;

/**
 * The SpaceManager provides an interface to engage/manage actions concerning spaces.
 */
public interface SpaceManager {

    int startServiceInSpace(Intent intent, UserHandle userHandle);
    int notifyAsUser(String tag, int id, Notification notification, UserHandle userHandle);

    long configAPN(UserHandle userHandle, Bundle extras, int flags);
    PendingIntent getActivitiesPendingIntent(int requestCode, Intent[] intents, int flags, Bundle options, UserHandle userHandle);

    @Deprecated
    Bitmap createBadgedBitmap(Bitmap userIcon, int badgeColor, boolean isManaged);
    UserHandle getAssignedSpaceForPhone(PhoneHandle phoneHandle);

    /**
     * SpaceDescriptor shows the flag bits for hidden, system and restricted spaces, which are ORed
     * onto a default of 0x90000000.
     */
    UserHandle createSpace(String name, int flags);
    UserHandle createSpaceForAccount(String name, int flags, String accountType, byte[] payload);
    /**
     * SharedPrefsSpaceState treats a null result as "not current" in isCurrentUser, and setUser
     * reads serialNumber from the result.
     */
    SpaceInfo getSpaceInfo(UserHandle userHandle);
    SpaceInfo setSpaceName(UserHandle userHandle, String userName);
    /**
     * The descriptor is sent as a Bundle with its name, icon, registration Uri and flags, and a
     * full SpaceInfo comes back.
     */
    SpaceInfo createSpace(SpaceDescriptor spaceDescriptor);

    List<SpaceInfo> getSpaces();

    List<SpaceInfo> getSpacesFiltered(boolean includeHidden);
    /**
     * SpacePackageInfo is Comparable by label, ignoring case, so the returned list can be sorted
     * directly.
     */
    List<SpacePackageInfo> getSpacePackages(boolean includeSystem, UserHandle userHandle);

    void launchSpaceShortcut(ComponentName componentName, UserHandle userHandle);
    void installApp(Uri apkUri, UserHandle userHandle);

    void setCameraMode(UserHandle userHandle, int mode);
    void setSpaceExitOnSleepDelay(UserHandle userHandle, long delayMinutes);
    void setSpaceIcon(UserHandle userHandle, Bitmap bitmap);
    void assignPhoneToSpace(UserHandle userHandle, PhoneHandle phoneHandle);
    void cancelNotification(String tag, int id, UserHandle userHandle);
    void setPackageEnabled(String packageName, boolean enabled, UserHandle userHandle);
    boolean hasSystemFeature(String feature);

    boolean hasSpaceRestriction(String restriction, UserHandle handle);
    UserHandle getCurrentUser();

    UserHandle getSpaceForPhoneSms(PhoneHandle phoneHandle);
    List<ResolveInfo> getLauncherActivities(UserHandle userHandle);

    void setCrossSpaceNotificationState(UserHandle userHandle, int state);
    void setPhoneSmsToSpace(UserHandle userHandle, PhoneHandle phoneHandle);

    void provisionSpace(String registrationUri, UserHandle userHandle);
    boolean setFingerprintSwitchMode(boolean enable);

    boolean isCurrentSpaceOwner();
    Bitmap getSpaceIcon(UserHandle userHandle);

    void clearSpaceRestriction(String restriction, UserHandle userHandle);

    boolean canAddMoreUsers();
    void addSpaceRestriction(String restriction, UserHandle userHandle);
    boolean isSpaceRunning(UserHandle userHandle);
    UserHandle getNotificationStackCurrentSpace();
    int getNotificationCount(UserHandle userHandle);

    /**
     * @return true, if the fingerprint switch is on.
     */
    boolean isFingerprintSwitchOn();
    boolean switchSpace(UserHandle userHandle);

    /**
     * Get the sim handles of the local device.
     *
     * @see PhoneHandle
     *
     * @return return a list of SIM meta data
     */
    List<PhoneHandle> getPhoneHandles();
    boolean switchToSpace(UserHandle userHandle);
    boolean removeSpace(UserHandle userHandle);
    /** Whether the space is locked by a password (or another secure lock). */
    boolean isSecure(UserHandle userHandle);
    int setNotificationStackSpace(UserHandle userHandle);

    int getCrossSpaceNotificationState(UserHandle userHandle);
    /**
     * This returns a long. The progress state stores the int serialNumber from SpaceInfo instead,
     * and compares against that.
     */
    long getSerialNumberForUser(UserHandle userHandle);
    /**
     * SharedPrefsSpaceState reads a null list as no access and otherwise looks for
     * "ss_no_space_access", the same restriction SpaceInfo.isAccessible tests.
     */
    List<String> getRestrictions(UserHandle userHandle);
    int startSpace(UserHandle userHandle);
    void deleteSpaceUserData(UserHandle userHandle);
    boolean isSpacePasswordRecoveryEnabled(UserHandle userHandle);

    long getSpaceExitOnSleepDelay(UserHandle userHandle);
    boolean isUnknownSourcesAllowed(UserHandle userHandle);
    void stopSpace(UserHandle spaceId);


    Bundle getAPNConfig(UserHandle userHandle);
    int getCameraMode(UserHandle userHandle);
}
