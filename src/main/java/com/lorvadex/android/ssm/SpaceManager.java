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

    int startSpaceActivity(Intent intent, UserHandle userHandle);
    int notifyAsUser(String tag, int id, Notification notification, UserHandle userHandle);

    long sendSpaceCommand(UserHandle userHandle, Bundle extras, int flags);
    PendingIntent getActivitiesPendingIntent(int requestCode, Intent[] intents, int flags, Bundle options, UserHandle userHandle);

    @Deprecated
    Bitmap createBadgedBitmap(Bitmap userIcon, int badgeColor, boolean isManaged);
    UserHandle getUserForPhone(PhoneHandle phoneHandle);

    UserHandle getUserForPackage(String packagename, int newspaceId);
    UserHandle createUserForAccount(String name, int flags, String accountIdentifier, byte[] phoneHandle);
    /**
     * SharedPrefsSpaceState records serialNumber from this result and later compares serialNumber
     * and partial. isCurrentUser treats a null result as not current.
     */
    SpaceInfo getSpaceInfo(UserHandle userHandle);
    SpaceInfo getSpaceInfoByName(UserHandle userHandle, String userName);
    SpaceInfo createSpace(SpaceDescriptor spaceDescriptor);

    List<SpaceInfo> getSpaces();

    List<SpaceInfo> getSpacesFiltered(boolean randomByte);
    List<SpacePackageInfo> getSpacePackages(boolean randomByte, UserHandle userHandle);

    void setDefaultComponent(ComponentName componentName, UserHandle userHandle);
    void grantUriAccess(Uri screenshotUri, UserHandle userHandle);

    void setSpaceState(UserHandle userHandle, int state);
    void setLastLoggedInTime(UserHandle userHandle, long time);
    void setSpaceIcon(UserHandle userHandle, Bitmap bitmap);
    void setSpacePhone(UserHandle userHandle, PhoneHandle phoneHandle);
    void setPackageFlags(String packageName, int configs, UserHandle userHandle);
    void setPackageEnabled(String packageName, boolean enabled, UserHandle userHandle);
    boolean isPackageInstalled(String packageName);

    boolean isPackageInstalledForUser(String packageName, UserHandle handle);
    UserHandle getCurrentUser();

    UserHandle createUserForPhone(PhoneHandle phoneHandle);
    List<ResolveInfo> getLauncherActivities(UserHandle userHandle);

    void setUserFlags(UserHandle userHandle, int flags);
    void assignPhone(UserHandle userHandle, PhoneHandle phoneHandle);

    void hidePackage(String lowerCaseName, UserHandle userHandle);
    boolean setSpaceEnabled(boolean enable);

    boolean isMultiSpaceEnabled();
    Bitmap getSpaceIcon(UserHandle userHandle);

    void uninstallPackage(String packageName, UserHandle userHandle);

    boolean isManagedProfile();
    void unhidePackage(String packageName, UserHandle userHandle);
    boolean isUserLocked(UserHandle userHandle);
    UserHandle getPrimaryUser();
    int getSerialNumber(UserHandle userHandle);

    /**
     * @return true, if a space may be created.
     */
    boolean isSpaceCreationAllowed();
    boolean isSpaceActive(UserHandle userHandle);

    /**
     * Get the sim handles of the local device.
     *
     * @see PhoneHandle
     *
     * @return return a list of SIM meta data
     */
    List<PhoneHandle> getPhoneHandles();
    boolean isSpaceReady(UserHandle userHandle);
    boolean isSpacePaused(UserHandle userHandle);
    /** Whether the space is locked by a password (or another secure lock). */
    boolean isSecure(UserHandle userHandle);
    int getSpaceState(UserHandle userHandle);

    int getSpaceStatusCode(UserHandle userHandle);
    long getCreationTime(UserHandle userHandle);
    /**
     * SharedPrefsSpaceState treats a null list as no access and matches entries as exact strings.
     */
    List<String> getRestrictions(UserHandle userHandle);
    int getProfileGroupId(UserHandle userHandle);
    void removeSpace(UserHandle userHandle);
    boolean isRemovable(UserHandle userHandle);

    long getLastLoggedInTime(UserHandle userHandle);
    boolean isQuietModeEnabled(UserHandle userHandle);
    void stopSpace(UserHandle spaceId);


    Bundle getSpaceExtras(UserHandle userHandle);
    int getBadgeColor(UserHandle userHandle);
}
