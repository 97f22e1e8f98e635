/*
 * Carries calls on a space-management service across a binder, in both directions. A client calls
 * Stub.asInterface to turn an IBinder into an ISpacesManager. The returned Proxy flattens each
 * call's arguments into a Parcel, sends it under a numeric transaction code, and unflattens the
 * reply. On the receiving side, Stub.onTransact reads the same fields back, calls the matching
 * method on a concrete subclass, and writes the result. Both sides share one descriptor string and
 * a fixed map of codes 1 to 88. That map is spelled out twice: once as literals in the Proxy and
 * once as case labels. The order of the declarations in the interface plays no part in it.
 */
package com.lorvadex.android.ssm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import java.util.List;

/**
 * Binder interface to the spaces manager service. Every method may cross a process boundary, so
 * each one declares RemoteException. The nested Stub receives calls and Proxy sends them. The two
 * sides must agree on each method's transaction code and on the order and encoding of every
 * argument and result.
 */
public interface ISpacesManager extends IInterface {
    /**
     * Transaction 13. The reply is a typed list, so a null list from the implementation reaches
     * the caller as null, and an empty list stays empty.
     */
    List<SpacePackageInfo> getPackagesForSpace(boolean includeSystem, int spaceId) throws RemoteException;

    /**
     * Transaction 43: one string in, and a nonzero reply int is read as true. Unlike
     * isPackageInstalledInSpace (29), no space id travels with the request.
     */
    boolean isPackageInstalled(String packageName) throws RemoteException;

    /**
     * Transaction 53. The array goes first through writeStringArray, so a null array arrives as
     * null on the service side. The two ints keep their declared positions, and the Messenger
     * follows last behind a presence int.
     */
    void registerListener(String[] events, int typeMask, int spaceId, Messenger receiver) throws RemoteException;

    /**
     * Transaction 11: the string goes first, then the int, in the same order as the parameters
     * here.
     */
    boolean isPackageVisible(String packageName, int spaceId) throws RemoteException;

    /**
     * Transaction 46. Both objects are nullable on the wire, each preceded by its own presence
     * int, and the int comes last. The Proxy builds the boolean by starting from true and clearing
     * it on a zero reply, which gives the same result as the nonzero test used elsewhere.
     */
    boolean addIntentFilter(IntentFilter filter, ComponentName componentName, int size) throws RemoteException;

    /**
     * Transaction 44: the int precedes the string here, the reverse of isPackageVisible, and the
     * reads in case 44 mirror that order.
     */
    boolean canPackageRun(int spaceId, String packageName) throws RemoteException;

    /**
     * Transaction 6, with no arguments beyond the token. The reply is a typed SpaceInfo list,
     * which is null when the implementation returns null.
     */
    List<SpaceInfo> getSpaces() throws RemoteException;

    /**
     * Transaction 31: int then string. The reply carries nothing beyond the exception header.
     */
    void removePackage(int spaceId, String packageName) throws RemoteException;

    /**
     * Transaction 23: the timeout is sent as a 64-bit long, and getLockTimeout (24) reads it back
     * with readLong.
     */
    void setLockTimeout(long timeout) throws RemoteException;

    /**
     * Transaction 16: string then int. clearSpaceRestriction (17) and hasSpaceRestriction (18) use
     * the same two-field request under different codes.
     */
    void addSpaceRestriction(String restriction, int spaceId) throws RemoteException;

    /**
     * Transaction 39: two ints in declared order, and no result.
     */
    void setSpaceLevel(int spaceId, int level) throws RemoteException;

    /**
     * Transaction 34. The byte array is written with writeByteArray, so a null array survives as
     * null on the service side. The returned UserHandle uses the presence marker and is null when
     * the service returns none.
     */
    UserHandle createSpaceForAccount(String name, int flags, String accountType, byte[] payload) throws RemoteException;

    /**
     * Transaction 21: the notification travels behind a presence int, so null can be encoded and
     * reaches the service as null.
     */
    void postStatusNotification(StatusBarNotification statusNotification) throws RemoteException;

    /**
     * Transaction 14: returns a SpaceInfo through the presence marker, or null when the service
     * writes 0.
     */
    SpaceInfo setSpaceName(int spaceId, String spaceName) throws RemoteException;

    /**
     * Transaction 42: the boolean is carried as 1 or 0.
     */
    void setDebugMode(boolean mode) throws RemoteException;

    /**
     * Transaction 65: a string goes out and a raw int comes back unchanged; the marshalling gives
     * its value no meaning.
     */
    int getPackageStatus(String packageName) throws RemoteException;

    /**
     * Transaction 4: one int in and a boolean out, the same layout as switchSpace.
     */
    boolean removeSpace(int spaceId) throws RemoteException;

    /**
     * Transaction 36: two strings in declared order, then the int.
     */
    void launchSpaceShortcut(String className, String packageName, int spaceId) throws RemoteException;

    /**
     * Transaction 3: a nonzero reply int means true.
     */
    boolean isSpaceRunning(int spaceId) throws RemoteException;

    /**
     * Transaction 55: two ints, then a string, written by position. The implementation receives
     * each value in the same position the caller passed it.
     */
    void setSpaceOption(int spaceId, int p, String name) throws RemoteException;

    /**
     * Transaction 1: string then int. A null UserHandle from the service arrives as null through
     * the presence marker.
     */
    UserHandle createSpace(String name, int flags) throws RemoteException;

    /**
     * Transaction 77: two ints. Its counterpart getCrossSpaceNotificationState (78) returns an int
     * that is read back as written.
     */
    void setCrossSpaceNotificationState(int spaceId, int state) throws RemoteException;

    /**
     * Transaction 79: the reply is a string list written with writeStringList and read with
     * createStringArrayList, so null stays null.
     */
    List<String> getPackageNames() throws RemoteException;

    /**
     * Transaction 18: a string and an int in; true for any nonzero reply int.
     */
    boolean hasSpaceRestriction(String restriction, int spaceId) throws RemoteException;

    /**
     * Transaction 50: a single string, and no result.
     */
    void clearPackageData(String packageName) throws RemoteException;

    /**
     * Transaction 41: the boolean is sent as 1 or 0.
     */
    void setLockEnabled(boolean enabled) throws RemoteException;

    /**
     * Transaction 26: the first argument is sent as a plain string rather than a Uri parcelable,
     * followed by the int.
     */
    void provisionSpace(String registrationUri, int spaceId) throws RemoteException;

    /**
     * Transaction 81: int then string, with a raw int result.
     */
    int getPackageFlags(int spaceId, String packageName) throws RemoteException;

    /**
     * Transaction 25. The bitmap is the only nullable argument and goes first behind its presence
     * int; the int and the boolean follow. The result bitmap is null when the service writes a 0
     * marker.
     */
    Bitmap createBadgedBitmap(Bitmap icon, int size, boolean badge) throws RemoteException;

    /**
     * Transaction 49: the result is read with readLong, so the service side must write a long, not
     * an int.
     */
    long getSpaceTimestamp(int spaceId) throws RemoteException;

    /**
     * Transaction 58: two ints and a string in, and a boolean out.
     */
    boolean isOptionSet(int spaceId, int p, String name) throws RemoteException;

    /**
     * Transaction 37: the reply is a typed ResolveInfo list, or null if the service returns null.
     */
    List<ResolveInfo> getPossibleShortcutsForUser(int spaceId) throws RemoteException;

    /**
     * Transaction 80: int, string, int, in declared order.
     */
    void setSpacePackageFlag(int spaceId, String packageName, int flags) throws RemoteException;

    /**
     * Transaction 86: nothing beyond the token is sent; the result is a boolean.
     */
    boolean canAddMoreUsers() throws RemoteException;

    /**
     * Transaction 57: the same request layout as setSpaceOption (55), but with an int result.
     */
    int getSpaceOption(int spaceId, int p, String name) throws RemoteException;

    /**
     * Transaction 51: one int, and no result.
     */
    void resetSpace(int spaceId) throws RemoteException;

    /**
     * Transaction 32: the reply string comes from readString, so a null from the service stays
     * null.
     */
    String getSpaceName(int spaceId) throws RemoteException;

    /**
     * Transaction 33: the byte array sits between the two ints. writeByteArray records the length,
     * so the service reads back exactly the bytes sent, or null.
     */
    void setSpaceData(int spaceId, byte[] value, int version) throws RemoteException;

    /**
     * Transaction 45: int, string, then the boolean as 1 or 0.
     */
    void setSpaceFlag(int spaceId, String name, boolean enabled) throws RemoteException;

    /**
     * Transaction 59: the int precedes the long. This is the reverse of setTaskLimit (47), which
     * sends the long first.
     */
    void setSpaceExitOnSleepDelay(int spaceId, long delayMinutes) throws RemoteException;

    /**
     * Transaction 40: two strings in declared order.
     */
    void setPackageAlias(String packageName, String name) throws RemoteException;

    /**
     * Transaction 22: the same layout as postStatusNotification (21); only the code tells them
     * apart.
     */
    void cancelStatusNotification(StatusBarNotification statusNotification) throws RemoteException;

    /**
     * Transaction 52: one int in, and a boolean out.
     */
    boolean isUnknownSourcesAllowed(int spaceId) throws RemoteException;

    /**
     * Transaction 68: one int in, and a boolean out.
     */
    boolean isSpaceHidden(int spaceId) throws RemoteException;

    /**
     * Transaction 60: a long result read with readLong, paired with the setter under code 59.
     */
    long getSpaceExitOnSleepDelay(int spaceId) throws RemoteException;

    /**
     * Transaction 38: no arguments and no result; only the token and the exception header move.
     */
    void resetAll() throws RemoteException;

    /**
     * Transaction 9: an int, then an Intent behind a presence int; the result is a raw int.
     */
    int startService(int spaceId, Intent intent) throws RemoteException;

    /**
     * Transaction 76: a typed PhoneHandle list. PhoneHandle.CREATOR must read exactly what
     * PhoneHandle.writeToParcel writes, or every later element in the list is misaligned.
     */
    List<PhoneHandle> getPhones() throws RemoteException;

    /**
     * Transaction 75: a PhoneHandle in behind a presence int, and a raw int out.
     */
    int getSpaceForPhoneSms(PhoneHandle handle) throws RemoteException;

    /**
     * Transaction 64: one int in, and true for any nonzero reply.
     */
    boolean isSpaceProtected(int spaceId) throws RemoteException;

    /**
     * Transaction 61: one int in, and a string out through readString.
     */
    String getSpaceDescription(int spaceId) throws RemoteException;

    /**
     * Transaction 74: an int, then a PhoneHandle behind a presence int. getSpaceForPhoneSms (75)
     * is the matching query.
     */
    void setPhoneSmsToSpace(int spaceId, PhoneHandle handle) throws RemoteException;

    /**
     * Transaction 48: the long first, then the int, the same layout as setTaskLimit (47).
     */
    void setDurationLimit(long limit, int spaceId) throws RemoteException;

    /**
     * Transaction 72: a PhoneHandle in, and a raw int out.
     */
    int getAssignedSpaceForPhone(PhoneHandle handle) throws RemoteException;

    /**
     * Transaction 67: the Uri result sits behind a presence marker and is null when absent.
     */
    Uri getSpaceUri(int spaceId) throws RemoteException;

    /**
     * Transaction 70: both the PhoneHandle argument and the Uri result can be null on the wire.
     */
    Uri getPhoneHandleUri(PhoneHandle handle) throws RemoteException;

    /**
     * Transaction 17: string then int.
     */
    void clearSpaceRestriction(String restriction, int spaceId) throws RemoteException;

    /**
     * Transaction 54: two ints, then both strings written with writeString exactly as passed, in
     * declared order. The reply carries only an exception header.
     */
    void setSpaceAuth(int spaceId, int authType, String sensitiveAuthInfo, String oldPassword) throws RemoteException;

    /**
     * Transaction 62: the Intent goes first behind a presence int, then the int.
     */
    void launchIntent(Intent intent, int flags) throws RemoteException;

    /**
     * Transaction 15: two ints in declared order.
     */
    void setSpaceMode(int spaceId, int mode) throws RemoteException;

    /**
     * Transaction 69: two nullable objects, each with its own presence int, so all four null
     * combinations are encoded distinctly.
     */
    void setSpaceUri(Uri uri, PhoneHandle handle) throws RemoteException;

    /**
     * Transaction 71: an int, then a PhoneHandle behind a presence int.
     */
    void assignPhoneToSpace(int spaceId, PhoneHandle handle) throws RemoteException;

    /**
     * Transaction 19: the reply is a string list, or null if the service returns null.
     */
    List<String> getSpaceRestrictions(int spaceId) throws RemoteException;

    /**
     * Transaction 8: the int goes first, then the bitmap, which can be null.
     */
    void setSpaceIcon(int spaceId, Bitmap icon) throws RemoteException;

    /**
     * Transaction 84: an int, two strings, then the PendingIntent behind a presence int.
     */
    void setSpaceIntent(int spaceId, String action, String optionKey, PendingIntent extras) throws RemoteException;

    /**
     * Transaction 82: an int, then a Bundle behind a presence int.
     */
    void setSpaceExtras(int spaceId, Bundle extras) throws RemoteException;

    /**
     * Transaction 29: a string and an int in, and a boolean out.
     */
    boolean isPackageInstalledInSpace(String packageName, int spaceId) throws RemoteException;

    /**
     * Transaction 10: one int in, and a raw int out.
     */
    int startSpace(int spaceId) throws RemoteException;

    /**
     * Transaction 85: two nullable parcelables with separate presence ints, then the int last.
     */
    int startActivityAsUser(Intent intent, Bundle options, int userId) throws RemoteException;

    /**
     * Transaction 28: two strings, then the boolean as 1 or 0; the result is a raw int.
     */
    int checkPackageAccess(String sender, String receiver, boolean ignoreState) throws RemoteException;

    /**
     * Transaction 78: one int in, and a raw int out.
     */
    int getCrossSpaceNotificationState(int spaceId) throws RemoteException;

    /**
     * Transaction 7: the Bitmap result sits behind a presence marker.
     */
    Bitmap getSpaceIcon(int spaceId) throws RemoteException;

    /**
     * Transaction 30: the layout of checkPackageAccess (28) plus one trailing int.
     */
    int checkPackageAccessForUser(String sender, String receiver, boolean ignoreState, int flags) throws RemoteException;

    /**
     * Transaction 56: int, int, string in, and a boolean out.
     */
    boolean switchSpaceUsingAuth(int spaceId, int authType, String sensitiveAuthInfo) throws RemoteException;

    /**
     * Transaction 27: one string in, and true for any nonzero reply.
     */
    boolean isPackageAllowed(String packageName) throws RemoteException;

    /**
     * Transaction 24: no arguments, and a long result.
     */
    long getLockTimeout() throws RemoteException;

    /**
     * Transaction 20: one int in, and a raw int out.
     */
    int getNotificationCount(int spaceId) throws RemoteException;

    /**
     * Transaction 63: no arguments. The UserHandle result is null when the service writes a 0
     * marker.
     */
    UserHandle getCurrentSpace() throws RemoteException;

    /**
     * Transaction 47: the long, then the int.
     */
    void setTaskLimit(long limit, int spaceId) throws RemoteException;

    /**
     * Transaction 66: no arguments; the Bundle result sits behind a presence marker.
     */
    Bundle getManagerExtras() throws RemoteException;

    /**
     * Transaction 73. The Proxy starts from true and clears it on a zero reply, which is the same
     * as treating any nonzero reply as true.
     */
    boolean isPhoneRegistered(PhoneHandle handle) throws RemoteException;

    /**
     * Transaction 83: the Bundle result is null when absent.
     */
    Bundle getSpaceExtras(int spaceId) throws RemoteException;

    /**
     * Transaction 5: one int in; a missing SpaceInfo comes back as null.
     */
    SpaceInfo getSpace(int spaceId) throws RemoteException;

    /**
     * Transaction 87: a string and an int, then a Notification and a UserHandle, each behind its
     * own presence int; the result is a raw int.
     */
    int notifyAsUser(String tag, int id, Notification notification, UserHandle user) throws RemoteException;

    /**
     * Transaction 88, the highest code. The Intent array goes through writeTypedArray, which
     * writes the length and then each element behind its own presence int, so both a null array
     * and null entries survive. The PendingIntent result uses the presence marker.
     */
    PendingIntent getActivitiesAsCurrentUser(int requestCode, Intent[] intents, int flags, Bundle options, UserHandle user) throws RemoteException;

    /**
     * Transaction 2: one int in, and true for any nonzero reply.
     */
    boolean switchSpace(int spaceId) throws RemoteException;

    /**
     * Transaction 12: the boolean sits between the string and the int on the wire.
     */
    void setPackageEnabled(String packageName, boolean isEnabled, int spaceId) throws RemoteException;

    /**
     * Transaction 35: one int, and no result.
     */
    void deleteSpaceUserData(int spaceId) throws RemoteException;

    /**
     * Receiving side. A concrete subclass supplies the ISpacesManager methods and asBinder.
     * onTransact decodes each request and calls those methods on whichever binder thread delivered
     * it, so calls can arrive concurrently.
     */
    abstract class Stub extends Binder implements ISpacesManager {
        /**
         * Sending side, created by asInterface. Each method obtains a request Parcel and a reply
         * Parcel, writes the descriptor token and the arguments, and makes a blocking transact
         * with flags 0. It then rethrows any exception the service wrote and decodes the result.
         * Both parcels are recycled in finally, so they return to the pool even when transact
         * throws.
         */
        private static class Proxy implements ISpacesManager {
            /**
             * The binder that every call is sent through. It is set once in the constructor and
             * never reassigned.
             */
            private IBinder remote;

            /**
             * Stores the binder without checking it; asInterface has already returned null for a
             * null binder.
             */
            Proxy(IBinder remoteBinder) {
                remote = remoteBinder;
            }

            /**
             * Returns the wrapped remote binder rather than this object.
             */
            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Code 1. Writes the string before the int, and case 1 reads them in that order.
             */
            @Override
            public UserHandle createSpace(String name, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                UserHandle _result;
                try {
                    // The token lets enforceInterface in onTransact reject requests meant for
                    // another interface, so it has to be the first thing in the request.
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(name);
                    data.writeInt(flags);
                    // Flags 0 makes this a two-way call: the thread blocks until the service has
                    // filled reply.
                    remote.transact(1, data, reply, 0);
                    // Reads the status header written by writeNoException, or the exception the
                    // service threw, and rethrows that exception here before any result is read.
                    reply.readException();
                    // Presence marker. For example, a reply of header 0, then 1, then the
                    // UserHandle fields gives an object, while header 0 followed by 0 gives null.
                    if (reply.readInt() != 0) {
                        _result = UserHandle.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Recycling in finally returns both parcels to the pool on every path,
                    // including when transact or readException throws; neither may be touched
                    // afterwards.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 2: one int goes out. Any nonzero reply int becomes true, so a service writing 2
             * would still read as true.
             */
            @Override
            public boolean switchSpace(int spaceId) throws RemoteException {
                // Stays false unless the reply says otherwise. If readException throws, this
                // default is never returned.
                boolean _result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction code 3. Same layout as switchSpace: one int in, one boolean int out.
             */
            @Override
            public boolean isSpaceRunning(int spaceId) throws RemoteException {
                // Stays false so that only an explicit nonzero reply reports true.
                boolean _result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 4. If the service throws, readException rethrows it and the false default is
             * never returned.
             */
            @Override
            public boolean removeSpace(int spaceId) throws RemoteException {
                boolean _result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(4, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction code 5. The result uses the same presence marker as createSpace, so a
             * missing space comes back as null rather than failing.
             */
            @Override
            public SpaceInfo getSpace(int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                SpaceInfo _result;
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(5, data, reply, 0);
                    reply.readException();
                    // SpaceInfo.CREATOR reads the object's bytes only when the marker is nonzero.
                    // A 0 marker is the last thing the reply holds.
                    if (reply.readInt() != 0) {
                        _result = SpaceInfo.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 6: only the token is sent.
             */
            @Override
            public List<SpaceInfo> getSpaces() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<SpaceInfo> _result;
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    remote.transact(6, data, reply, 0);
                    reply.readException();
                    // createTypedArrayList reads a count and then each element behind its own
                    // presence int. A count of -1, which writeTypedList writes for a null list,
                    // gives null.
                    _result = reply.createTypedArrayList(SpaceInfo.CREATOR);
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 7: the result is decoded like getSpace's, with Bitmap.CREATOR in place of
             * SpaceInfo.CREATOR.
             */
            @Override
            public Bitmap getSpaceIcon(int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bitmap _result;
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(7, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = Bitmap.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 8. The int goes first, then the marker and the bitmap; case 8 reads them in the
             * same order.
             */
            @Override
            public void setSpaceIcon(int spaceId, Bitmap icon) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    // A 0 marker encodes a null bitmap, and writeToParcel runs only when there is
                    // a bitmap to write.
                    if (icon != null) {
                        data.writeInt(1);
                        icon.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 9: the Intent can be null. The int result is read straight after the exception
             * header.
             */
            @Override
            public int startService(int spaceId, Intent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(9, data, reply, 0);
                    reply.readException();
                    int _result = reply.readInt();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 10: one int each way.
             */
            @Override
            public int startSpace(int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(10, data, reply, 0);
                    reply.readException();
                    int _result = reply.readInt();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 11: string then int; the result is a boolean.
             */
            @Override
            public boolean isPackageVisible(String packageName, int spaceId) throws RemoteException {
                boolean _result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(packageName);
                    data.writeInt(spaceId);
                    remote.transact(11, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 12: the boolean is written inline as 1 or 0 between the string and the int, and
             * case 12 turns it back into a boolean with a nonzero test.
             */
            @Override
            public void setPackageEnabled(String packageName, boolean isEnabled, int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(packageName);
                    data.writeInt(isEnabled ? 1 : 0);
                    data.writeInt(spaceId);
                    remote.transact(12, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 13: the boolean goes first as an int, then the other int.
             */
            @Override
            public List<SpacePackageInfo> getPackagesForSpace(boolean includeSystem, int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<SpacePackageInfo> _result;
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    // true becomes 1 and false becomes 0, so includeSystem=true with spaceId 7
                    // puts 1, 7 after the token.
                    int i = includeSystem ? 1 : 0;
                    data.writeInt(i);
                    data.writeInt(spaceId);
                    remote.transact(13, data, reply, 0);
                    reply.readException();
                    _result = reply.createTypedArrayList(SpacePackageInfo.CREATOR);
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction code 14. Int first, then string. Note that this is the opposite of
             * createSpace's order.
             */
            @Override
            public SpaceInfo setSpaceName(int spaceId, String spaceName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                SpaceInfo _result;
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    data.writeString(spaceName);
                    remote.transact(14, data, reply, 0);
                    reply.readException();
                    // A null SpaceInfo result is encoded as a single 0 int.
                    if (reply.readInt() != 0) {
                        _result = SpaceInfo.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 15: both ints in parameter order.
             */
            @Override
            public void setSpaceMode(int spaceId, int modeId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    data.writeInt(modeId);
                    remote.transact(15, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 16: the first argument is written as a string and the second as an int, in the
             * same positions the interface declares.
             */
            @Override
            public void addSpaceRestriction(String packageName, int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(packageName);
                    data.writeInt(spaceId);
                    remote.transact(16, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 17: the same layout as code 16; the code alone tells the two apart.
             */
            @Override
            public void clearSpaceRestriction(String packageName, int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(packageName);
                    data.writeInt(spaceId);
                    remote.transact(17, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 18: the same request as codes 16 and 17, with a boolean reply.
             */
            @Override
            public boolean hasSpaceRestriction(String packageName, int spaceId) throws RemoteException {
                boolean _result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(packageName);
                    data.writeInt(spaceId);
                    remote.transact(18, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 19: one int in, and a string list out.
             */
            @Override
            public List<String> getSpaceRestrictions(int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<String> _result;
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(19, data, reply, 0);
                    reply.readException();
                    // createStringArrayList returns null when writeStringList was given null, and
                    // an empty list for an empty one.
                    _result = reply.createStringArrayList();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 20: the int is returned exactly as the service wrote it.
             */
            @Override
            public int getNotificationCount(int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(20, data, reply, 0);
                    reply.readException();
                    int _result = reply.readInt();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 21: the notification is the only argument, behind its presence int.
             */
            @Override
            public void postStatusNotification(StatusBarNotification statusNotification) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    if (statusNotification != null) {
                        data.writeInt(1);
                        statusNotification.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(21, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 22: the same request, byte for byte, as code 21.
             */
            @Override
            public void cancelStatusNotification(StatusBarNotification statusNotification) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    if (statusNotification != null) {
                        data.writeInt(1);
                        statusNotification.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(22, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 23: writeLong sends all 64 bits, so case 23 must read it with readLong; readInt
             * would take only half.
             */
            @Override
            public void setLockTimeout(long timeout) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeLong(timeout);
                    remote.transact(23, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 24: only the token is sent, and the long result follows the exception header.
             */
            @Override
            public long getLockTimeout() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    remote.transact(24, data, reply, 0);
                    reply.readException();
                    long _result = reply.readLong();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 25: the marker and the bitmap, then the int, then the boolean as an int. For
             * example, a null icon, 5 and true encode as 0, 5, 1 after the token.
             */
            @Override
            public Bitmap createBadgedBitmap(Bitmap icon, int colorBackground, boolean noBorder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bitmap _result;
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    if (icon != null) {
                        data.writeInt(1);
                        icon.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(colorBackground);
                    int i = noBorder ? 1 : 0;
                    data.writeInt(i);
                    remote.transact(25, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = Bitmap.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 26: string then int.
             */
            @Override
            public void provisionSpace(String registrationUri, int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(registrationUri);
                    data.writeInt(spaceId);
                    remote.transact(26, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 27: a single string; a nonzero reply means true.
             */
            @Override
            public boolean isPackageAllowed(String packageName) throws RemoteException {
                boolean _result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(packageName);
                    remote.transact(27, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 28: two strings in order, then the boolean converted to 1 or 0.
             */
            @Override
            public int checkPackageAccess(String sender, String target, boolean isService) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(sender);
                    data.writeString(target);
                    int i = isService ? 1 : 0;
                    data.writeInt(i);
                    remote.transact(28, data, reply, 0);
                    reply.readException();
                    int _result = reply.readInt();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 29: string then int, with a boolean reply.
             */
            @Override
            public boolean isPackageInstalledInSpace(String packageName, int spaceId) throws RemoteException {
                boolean _result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(packageName);
                    data.writeInt(spaceId);
                    remote.transact(29, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 30: the code 28 request plus one int written after the boolean.
             */
            @Override
            public int checkPackageAccessForUser(String sender, String target, boolean isService, int callingUid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(sender);
                    data.writeString(target);
                    int i = isService ? 1 : 0;
                    data.writeInt(i);
                    data.writeInt(callingUid);
                    remote.transact(30, data, reply, 0);
                    reply.readException();
                    int _result = reply.readInt();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 31: int then string, the reverse of addSpaceRestriction.
             */
            @Override
            public void removePackage(int spaceId, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    data.writeString(packageName);
                    remote.transact(31, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 32: readString returns null if the service wrote a null string.
             */
            @Override
            public String getSpaceName(int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(32, data, reply, 0);
                    reply.readException();
                    String _result = reply.readString();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 33: int, byte array, int. writeByteArray writes a length first, so
             * createByteArray in case 33 knows how many bytes to take before the last int.
             */
            @Override
            public void setSpaceData(int spaceId, byte[] data2, int dataType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    data.writeByteArray(data2);
                    data.writeInt(dataType);
                    remote.transact(33, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 34: string, int, string, byte array.
             */
            @Override
            public UserHandle createSpaceForAccount(String name, int flags, String accountType, byte[] payload) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(name);
                    data.writeInt(flags);
                    data.writeString(accountType);
                    data.writeByteArray(payload);
                    remote.transact(34, data, reply, 0);
                    reply.readException();
                    // The same presence-marker decoding as createSpace, written as a single
                    // conditional expression.
                    UserHandle _result = reply.readInt() != 0 ? UserHandle.CREATOR.createFromParcel(reply) : null;
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 35: one int, and no result.
             */
            @Override
            public void deleteSpaceUserData(int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(35, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 36: two strings, then an int.
             */
            @Override
            public void launchSpaceShortcut(String className, String packageName, int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(className);
                    data.writeString(packageName);
                    data.writeInt(spaceId);
                    remote.transact(36, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 37: a typed list of ResolveInfo, decoded with its CREATOR.
             */
            @Override
            public List<ResolveInfo> getPossibleShortcutsForUser(int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<ResolveInfo> _result;
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(37, data, reply, 0);
                    reply.readException();
                    _result = reply.createTypedArrayList(ResolveInfo.CREATOR);
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 38: only the token is sent. readException still runs, so a failure on the
             * service side surfaces here.
             */
            @Override
            public void resetAll() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    remote.transact(38, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 39: two ints.
             */
            @Override
            public void setSpaceLevel(int spaceId, int level) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    data.writeInt(level);
                    remote.transact(39, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 40: two strings in order.
             */
            @Override
            public void setPackageAlias(String packageName, String alias) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(packageName);
                    data.writeString(alias);
                    remote.transact(40, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 41: the boolean as 1 or 0.
             */
            @Override
            public void setLockEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(enabled ? 1 : 0);
                    remote.transact(41, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 42: the same single-boolean layout as code 41.
             */
            @Override
            public void setDebugMode(boolean mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(mode ? 1 : 0);
                    remote.transact(42, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 43: one string, with a boolean reply.
             */
            @Override
            public boolean isPackageInstalled(String packageName) throws RemoteException {
                boolean _result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(packageName);
                    remote.transact(43, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 44: int then string, with a boolean reply.
             */
            @Override
            public boolean canPackageRun(int spaceId, String packageName) throws RemoteException {
                boolean _result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    data.writeString(packageName);
                    remote.transact(44, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 45: int, string, then the boolean as 1 or 0.
             */
            @Override
            public void setSpaceFlag(int spaceId, String packageName, boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    data.writeString(packageName);
                    data.writeInt(enabled ? 1 : 0);
                    remote.transact(45, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 46. Two objects, each behind its own marker, come before the int, so the
             * service reads marker, filter, marker, component, int.
             */
            @Override
            public boolean addIntentFilter(IntentFilter filter, ComponentName componentName, int spaceId) throws RemoteException {
                // Starts true and is cleared on a zero reply, which gives the same outcome as
                // starting false and setting it on nonzero.
                boolean _result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    if (filter != null) {
                        data.writeInt(1);
                        filter.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(spaceId);
                    remote.transact(46, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        _result = false;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 47: the long goes before the int.
             */
            @Override
            public void setTaskLimit(long limit, int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeLong(limit);
                    data.writeInt(spaceId);
                    remote.transact(47, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 48: the same layout as code 47.
             */
            @Override
            public void setDurationLimit(long limit, int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeLong(limit);
                    data.writeInt(spaceId);
                    remote.transact(48, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 49: one int in, and a long out.
             */
            @Override
            public long getSpaceTimestamp(int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(49, data, reply, 0);
                    reply.readException();
                    long _result = reply.readLong();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 50: one string, and no result.
             */
            @Override
            public void clearPackageData(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(packageName);
                    remote.transact(50, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 51: one int, and no result.
             */
            @Override
            public void resetSpace(int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(51, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 52: one int, with a boolean reply.
             */
            @Override
            public boolean isUnknownSourcesAllowed(int spaceId) throws RemoteException {
                boolean _result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(52, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 53. writeStringArray writes -1 for a null array. The two ints then keep their
             * parameter positions, and the Messenger follows behind its marker.
             */
            @Override
            public void registerListener(String[] packageNames, int spaceId, int options, Messenger callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeStringArray(packageNames);
                    data.writeInt(spaceId);
                    data.writeInt(options);
                    if (callback != null) {
                        data.writeInt(1);
                        callback.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(53, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 54: two ints, then the two strings exactly as passed; null strings arrive as
             * null.
             */
            @Override
            public void setSpaceAuth(int spaceId, int authType, String sensitiveAuthInfo, String oldPassword) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    data.writeInt(authType);
                    data.writeString(sensitiveAuthInfo);
                    data.writeString(oldPassword);
                    remote.transact(54, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 55: the ints are written in parameter order, and case 55 passes them on in the
             * same positions.
             */
            @Override
            public void setSpaceOption(int p, int spaceId, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(p);
                    data.writeInt(spaceId);
                    data.writeString(name);
                    remote.transact(55, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 56: int, int, string, with a boolean reply.
             */
            @Override
            public boolean switchSpaceUsingAuth(int spaceId, int authType, String sensitiveAuthInfo) throws RemoteException {
                boolean _result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    data.writeInt(authType);
                    data.writeString(sensitiveAuthInfo);
                    remote.transact(56, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 57: the same request as code 55, with an int reply.
             */
            @Override
            public int getSpaceOption(int p, int spaceId, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(p);
                    data.writeInt(spaceId);
                    data.writeString(name);
                    remote.transact(57, data, reply, 0);
                    reply.readException();
                    int _result = reply.readInt();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction code 58. Same layout as switchSpaceUsingAuth; only the code differs.
             */
            @Override
            public boolean isOptionSet(int p, int spaceId, String name) throws RemoteException {
                boolean _result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(p);
                    data.writeInt(spaceId);
                    data.writeString(name);
                    remote.transact(58, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 59: int then long, so case 59 calls readInt before readLong.
             */
            @Override
            public void setSpaceExitOnSleepDelay(int spaceId, long limit) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    data.writeLong(limit);
                    remote.transact(59, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 60: an int in, and a long out.
             */
            @Override
            public long getSpaceExitOnSleepDelay(int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(60, data, reply, 0);
                    reply.readException();
                    long _result = reply.readLong();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 61: an int in, and a string out that can be null.
             */
            @Override
            public String getSpaceDescription(int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(61, data, reply, 0);
                    reply.readException();
                    String _result = reply.readString();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 62: the Intent behind a marker, then the int.
             */
            @Override
            public void launchIntent(Intent intent, int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(spaceId);
                    remote.transact(62, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 63: only the token is sent; the UserHandle comes back behind a marker.
             */
            @Override
            public UserHandle getCurrentSpace() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                UserHandle _result;
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    remote.transact(63, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = UserHandle.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 64: one int, with a boolean reply.
             */
            @Override
            public boolean isSpaceProtected(int spaceId) throws RemoteException {
                boolean _result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(64, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 65: a string in, and a raw int out.
             */
            @Override
            public int getPackageStatus(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(packageName);
                    remote.transact(65, data, reply, 0);
                    reply.readException();
                    int _result = reply.readInt();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 66: only the token is sent; the Bundle comes back behind a marker.
             */
            @Override
            public Bundle getManagerExtras() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle _result;
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    remote.transact(66, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 67: an int in; the Uri comes back behind a marker.
             */
            @Override
            public Uri getSpaceUri(int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Uri _result;
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(67, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = Uri.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 68: an int in, with a boolean reply.
             */
            @Override
            public boolean isSpaceHidden(int spaceId) throws RemoteException {
                boolean _result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(68, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 69: two independent markers. For a null uri and a non-null handle, the request
             * after the token is 0, 1, then the handle's own fields.
             */
            @Override
            public void setSpaceUri(Uri uri, PhoneHandle handle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    if (uri != null) {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (handle != null) {
                        data.writeInt(1);
                        handle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(69, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 70: a handle in and a Uri out, both of which can be null.
             */
            @Override
            public Uri getPhoneHandleUri(PhoneHandle handle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Uri _result;
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    if (handle != null) {
                        data.writeInt(1);
                        handle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(70, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = Uri.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 71: an int, then the handle behind a marker.
             */
            @Override
            public void assignPhoneToSpace(int spaceId, PhoneHandle handle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    if (handle != null) {
                        data.writeInt(1);
                        handle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(71, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 72: a handle in, and a raw int out.
             */
            @Override
            public int getAssignedSpaceForPhone(PhoneHandle handle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    if (handle != null) {
                        data.writeInt(1);
                        handle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(72, data, reply, 0);
                    reply.readException();
                    int _result = reply.readInt();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 73: a handle in. The result starts true and is cleared on a zero reply.
             */
            @Override
            public boolean isPhoneRegistered(PhoneHandle handle) throws RemoteException {
                boolean _result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    if (handle != null) {
                        data.writeInt(1);
                        handle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(73, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        _result = false;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction code 74. The layout is identical to assignPhoneToSpace; only the code
             * distinguishes them.
             */
            @Override
            public void setPhoneSmsToSpace(int spaceId, PhoneHandle handle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    if (handle != null) {
                        data.writeInt(1);
                        handle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(74, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 75: a handle in and a raw int out, the same layout as code 72.
             */
            @Override
            public int getSpaceForPhoneSms(PhoneHandle handle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    if (handle != null) {
                        data.writeInt(1);
                        handle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(75, data, reply, 0);
                    reply.readException();
                    int _result = reply.readInt();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 76: only the token is sent; a typed PhoneHandle list comes back.
             */
            @Override
            public List<PhoneHandle> getPhones() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<PhoneHandle> _result;
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    remote.transact(76, data, reply, 0);
                    reply.readException();
                    _result = reply.createTypedArrayList(PhoneHandle.CREATOR);
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 77: two ints in parameter order.
             */
            @Override
            public void setCrossSpaceNotificationState(int spaceId, int groupId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    data.writeInt(groupId);
                    remote.transact(77, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 78: an int in, and a raw int out.
             */
            @Override
            public int getCrossSpaceNotificationState(int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(78, data, reply, 0);
                    reply.readException();
                    int _result = reply.readInt();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 79: only the token is sent; a string list comes back.
             */
            @Override
            public List<String> getPackageNames() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<String> _result;
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    remote.transact(79, data, reply, 0);
                    reply.readException();
                    _result = reply.createStringArrayList();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 80: int, string, int.
             */
            @Override
            public void setSpacePackageFlag(int spaceId, String packageName, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    data.writeString(packageName);
                    data.writeInt(flags);
                    remote.transact(80, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 81: int then string, and an int out.
             */
            @Override
            public int getPackageFlags(int spaceId, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    data.writeString(packageName);
                    remote.transact(81, data, reply, 0);
                    reply.readException();
                    int _result = reply.readInt();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 82: an int, then the Bundle behind a marker.
             */
            @Override
            public void setSpaceExtras(int spaceId, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(82, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 83: an int in; the Bundle comes back behind a marker.
             */
            @Override
            public Bundle getSpaceExtras(int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle _result;
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    remote.transact(83, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 84: an int, two strings, then the PendingIntent behind a marker.
             */
            @Override
            public void setSpaceIntent(int spaceId, String option, String optionKey, PendingIntent extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(spaceId);
                    data.writeString(option);
                    data.writeString(optionKey);
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(84, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 85: the Intent and the Bundle, each behind its own marker, then the int last.
             */
            @Override
            public int startActivityAsUser(Intent intent, Bundle options, int spaceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(spaceId);
                    remote.transact(85, data, reply, 0);
                    reply.readException();
                    int _result = reply.readInt();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 86: only the token is sent, with a boolean reply.
             */
            @Override
            public boolean canAddMoreUsers() throws RemoteException {
                boolean _result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    remote.transact(86, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 87: a string, an int, then two objects each behind its own marker.
             */
            @Override
            public int notifyAsUser(String tag, int id, Notification notification, UserHandle userHandle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeString(tag);
                    data.writeInt(id);
                    if (notification != null) {
                        data.writeInt(1);
                        notification.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (userHandle != null) {
                        data.writeInt(1);
                        userHandle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(87, data, reply, 0);
                    reply.readException();
                    int _result = reply.readInt();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 88: an int, a typed Intent array, an int, then a Bundle and a UserHandle behind
             * markers.
             */
            @Override
            public PendingIntent getActivitiesAsCurrentUser(int requestCode, Intent[] intents, int flags, Bundle options, UserHandle userHandle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lorvadex.android.ssm.ISpacesManager");
                    data.writeInt(requestCode);
                    // With flags 0, writeTypedArray writes the length (or -1 for null) and then
                    // each Intent behind its own presence int, which case 88 reverses with
                    // createTypedArray.
                    data.writeTypedArray(intents, 0);
                    data.writeInt(flags);
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (userHandle != null) {
                        data.writeInt(1);
                        userHandle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(88, data, reply, 0);
                    reply.readException();
                    // Decodes the PendingIntent result with the same marker test as the other
                    // nullable results.
                    PendingIntent _result = reply.readInt() != 0 ? PendingIntent.CREATOR.createFromParcel(reply) : null;
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Returns null for a null binder. When the binder lives in this process, its local
         * ISpacesManager is returned directly, so calls skip parceling altogether. Otherwise the
         * binder is wrapped in a Proxy.
         */
        public static ISpacesManager asInterface(IBinder binder) {
            // A null binder gives a null interface instead of a Proxy that would throw on its
            // first call.
            if (binder == null) {
                return null;
            }
            // queryLocalInterface returns the IInterface attached to this binder under this
            // descriptor within the current process, and null for a remote binder.
            IInterface iface = binder.queryLocalInterface("com.lorvadex.android.ssm.ISpacesManager");
            if (iface == null || !(iface instanceof ISpacesManager)) {
                // Any binder that does not yield a local ISpacesManager is wrapped, so its calls
                // go through transact.
                return new Proxy(binder);
            }
            return (ISpacesManager) iface;
        }

        /**
         * Dispatches on the code. Each numbered case checks the token, reads the arguments in the
         * order the matching Proxy method wrote them, and calls the implementation. It then writes
         * the exception header and the result, and returns true. An exception thrown by the
         * implementation leaves onTransact before writeNoException runs.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    // enforceInterface throws SecurityException if the token is missing or
                    // different, so a request meant for another interface never reaches
                    // createSpace.
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // Java evaluates arguments left to right, so readString runs before readInt,
                    // matching the Proxy's write order.
                    UserHandle _result = createSpace(data.readString(), data.readInt());
                    // The exception header has to come before the result, because the Proxy reads
                    // it first with readException.
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the
                        // object as a return value.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    boolean _result = switchSpace(data.readInt());
                    reply.writeNoException();
                    // Booleans go back as 1 or 0. The Proxy reads 1 as nonzero and so as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    boolean _result = isSpaceRunning(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    boolean _result = removeSpace(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The SpaceInfo result is encoded the same way as case 1's UserHandle.
                    SpaceInfo _result = getSpace(data.readInt());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 6: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    List<SpaceInfo> _result = getSpaces();
                    reply.writeNoException();
                    // writeTypedList writes -1 for a null list; otherwise it writes the size and
                    // then each element behind its own presence int.
                    reply.writeTypedList(_result);
                    return true;
                }
                case 7: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    Bitmap _result = getSpaceIcon(data.readInt());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 8: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    int _arg0 = data.readInt();
                    // Reads the marker first and the bitmap only after it, mirroring setSpaceIcon
                    // on the Proxy side.
                    Bitmap _arg1 = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
                    setSpaceIcon(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 9: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    int _arg0 = data.readInt();
                    // A 0 marker gives a null Intent without reading anything more from the
                    // parcel.
                    Intent _arg1 = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    int _result = startService(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 10: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // One int in; the int result is written unchanged.
                    int _result = startSpace(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 11: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // Left-to-right evaluation reads the string before the int, as the Proxy wrote
                    // them.
                    boolean _result = isPackageVisible(data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 12: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    String _arg0 = data.readString();
                    // Any nonzero int becomes true, so the Proxy's 1 or 0 comes through exactly.
                    boolean _arg1 = data.readInt() != 0;
                    // The readInt inside the argument list runs after both locals were read, so
                    // this int is taken last.
                    setPackageEnabled(_arg0, _arg1, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 13: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The boolean is read into a local first because it comes before the int on
                    // the wire.
                    boolean _arg0 = data.readInt() != 0;
                    List<SpacePackageInfo> _result = getPackagesForSpace(_arg0, data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case 14: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // Int before string here, unlike case 1.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    SpaceInfo _result = setSpaceName(_arg0, _arg1);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // Cases 15 to 17 declare no locals, so they need no braced block.
                case 15:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // Both reads run left to right, so the first int read becomes the first
                    // parameter.
                    setSpaceMode(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 16:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // String then int, as the Proxy for code 16 wrote them.
                    addSpaceRestriction(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 17:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The same read order as case 16; only the method called differs.
                    clearSpaceRestriction(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 18: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The same request as cases 16 and 17, with the boolean written as 1 or 0.
                    boolean _result = hasSpaceRestriction(data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 19: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    List<String> _result = getSpaceRestrictions(data.readInt());
                    reply.writeNoException();
                    // writeStringList writes -1 for null, which makes the Proxy's
                    // createStringArrayList return null.
                    reply.writeStringList(_result);
                    return true;
                }
                case 20: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The int is written as returned.
                    int _result = getNotificationCount(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 21: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The notification is decoded only when its marker is nonzero.
                    StatusBarNotification _arg0 = data.readInt() != 0 ? StatusBarNotification.CREATOR.createFromParcel(data) : null;
                    postStatusNotification(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 22: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The same decoding as case 21; the code alone routes the call to post or
                    // cancel.
                    StatusBarNotification _arg0 = data.readInt() != 0 ? StatusBarNotification.CREATOR.createFromParcel(data) : null;
                    cancelStatusNotification(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 23:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // readLong takes the 8 bytes written by the Proxy's writeLong.
                    setLockTimeout(data.readLong());
                    reply.writeNoException();
                    return true;
                case 24: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    long _result = getLockTimeout();
                    reply.writeNoException();
                    // Written with writeLong to match readLong on the Proxy side.
                    reply.writeLong(_result);
                    return true;
                }
                case 25: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The bitmap and its marker come first, then the int and the boolean,
                    // mirroring createBadgedBitmap on the Proxy side.
                    Bitmap _arg0 = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
                    int _arg1 = data.readInt();
                    boolean _arg2 = data.readInt() != 0;
                    Bitmap _result = createBadgedBitmap(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // A null result becomes a single 0 int, so the Proxy returns null.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 26:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // String then int, by left-to-right evaluation.
                    provisionSpace(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 27: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // One string in, and the boolean out as 1 or 0.
                    boolean _result = isPackageAllowed(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 28: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // The locals fix the read order: two strings, then the boolean.
                    boolean _arg2 = data.readInt() != 0;
                    int _result = checkPackageAccess(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 29: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // String then int.
                    boolean _result = isPackageInstalledInSpace(data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 30: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    // The readInt inside the argument list runs after the three locals, so the
                    // extra int is taken last.
                    int _result = checkPackageAccessForUser(_arg0, _arg1, _arg2, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 31:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // Int then string, matching the Proxy for code 31.
                    removePackage(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case 32: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    String _result = getSpaceName(data.readInt());
                    reply.writeNoException();
                    // writeString accepts null, and the Proxy's readString returns it as null.
                    reply.writeString(_result);
                    return true;
                }
                case 33: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    int _arg0 = data.readInt();
                    // createByteArray reads the length prefix and returns null for -1. The final
                    // int is read after the bytes.
                    byte[] _arg1 = data.createByteArray();
                    int _arg2 = data.readInt();
                    setSpaceData(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case 34: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    // The byte array is the last field, read after the second string.
                    byte[] _arg3 = data.createByteArray();
                    UserHandle _result = createSpaceForAccount(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    // The returned UserHandle is encoded the same way as in case 1.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 35:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // One int, and nothing written but the header.
                    deleteSpaceUserData(data.readInt());
                    reply.writeNoException();
                    return true;
                case 36:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // Three reads, left to right: the first string, the second string, then the
                    // int.
                    launchSpaceShortcut(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 37: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The ResolveInfo list goes out through writeTypedList.
                    List<ResolveInfo> _result = getPossibleShortcutsForUser(data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case 38:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // No arguments to read after the token check.
                    resetAll();
                    reply.writeNoException();
                    return true;
                case 39:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // Two ints; the first one read is passed first.
                    setSpaceLevel(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 40:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // Two strings in order.
                    setPackageAlias(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case 41:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // A nonzero int becomes true.
                    setLockEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 42:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The same decoding as case 41, for a different setter.
                    setDebugMode(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 43: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // One string in, and a boolean out.
                    boolean _result = isPackageInstalled(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 44: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The int is read before the string, matching the Proxy for code 44.
                    boolean _result = canPackageRun(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 45: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    // Calls the setter once the int, the string and the boolean are in locals in
                    // wire order.
                    setSpaceFlag(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case 46: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // Each object has its own marker, so a null filter does not shift the reading
                    // of the component that follows.
                    IntentFilter _arg0 = data.readInt() != 0 ? IntentFilter.CREATOR.createFromParcel(data) : null;
                    ComponentName _arg1 = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    // The last int is read after both optional objects.
                    boolean _result = addIntentFilter(_arg0, _arg1, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 47:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The long is read first, then the int, matching the Proxy for code 47.
                    setTaskLimit(data.readLong(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 48:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The same layout as case 47.
                    setDurationLimit(data.readLong(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 49: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // A long result, to match readLong on the Proxy side.
                    long _result = getSpaceTimestamp(data.readInt());
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case 50:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // One string, and no result.
                    clearPackageData(data.readString());
                    reply.writeNoException();
                    return true;
                case 51:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // One int, and no result.
                    resetSpace(data.readInt());
                    reply.writeNoException();
                    return true;
                case 52: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The boolean is written as 1 or 0.
                    boolean _result = isUnknownSourcesAllowed(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 53: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // createStringArray returns null when the Proxy wrote -1 for a null array.
                    String[] _arg0 = data.createStringArray();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    // The Messenger is rebuilt from the parcel only when its marker is nonzero.
                    Messenger _arg3 = data.readInt() != 0 ? Messenger.CREATOR.createFromParcel(data) : null;
                    registerListener(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case 54: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    // Both strings are passed on exactly as read.
                    setSpaceAuth(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case 55: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    // The arguments keep their wire positions when passed to setSpaceOption.
                    setSpaceOption(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case 56: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    // The same reads as case 55, with a boolean result.
                    boolean _result = switchSpaceUsingAuth(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 57: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    // The same reads as case 55, with an int result.
                    int _result = getSpaceOption(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 58: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    // The boolean result is written as 1 or 0.
                    boolean _result = isOptionSet(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 59:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // readInt runs before readLong, matching the int-then-long layout.
                    setSpaceExitOnSleepDelay(data.readInt(), data.readLong());
                    reply.writeNoException();
                    return true;
                case 60: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    long _result = getSpaceExitOnSleepDelay(data.readInt());
                    reply.writeNoException();
                    // A long result.
                    reply.writeLong(_result);
                    return true;
                }
                case 61: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    String _result = getSpaceDescription(data.readInt());
                    reply.writeNoException();
                    // A string result that can be null.
                    reply.writeString(_result);
                    return true;
                }
                case 62: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The Intent first, then the int.
                    Intent _arg0 = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    launchIntent(_arg0, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 63: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // Only the token is checked; the UserHandle goes back behind a marker.
                    UserHandle _result = getCurrentSpace();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 64: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // One int in, and a boolean out.
                    boolean _result = isSpaceProtected(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 65: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // One string in, and an int out.
                    int _result = getPackageStatus(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 66: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The Bundle goes back behind a marker.
                    Bundle _result = getManagerExtras();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 67: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The Uri goes back behind a marker.
                    Uri _result = getSpaceUri(data.readInt());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 68: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // One int in, and a boolean out.
                    boolean _result = isSpaceHidden(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 69: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The two markers are read in turn. If the first is 0, the next int in the
                    // parcel is the second marker.
                    Uri _arg0 = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                    PhoneHandle _arg1 = data.readInt() != 0 ? PhoneHandle.CREATOR.createFromParcel(data) : null;
                    setSpaceUri(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 70: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The handle comes in and the Uri goes out, both through markers.
                    PhoneHandle _arg0 = data.readInt() != 0 ? PhoneHandle.CREATOR.createFromParcel(data) : null;
                    Uri _result = getPhoneHandleUri(_arg0);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 71: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    int _arg0 = data.readInt();
                    // An int, then the handle behind its marker.
                    PhoneHandle _arg1 = data.readInt() != 0 ? PhoneHandle.CREATOR.createFromParcel(data) : null;
                    assignPhoneToSpace(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 72: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // A handle in, and an int out.
                    PhoneHandle _arg0 = data.readInt() != 0 ? PhoneHandle.CREATOR.createFromParcel(data) : null;
                    int _result = getAssignedSpaceForPhone(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 73: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // A handle in, and a boolean out.
                    PhoneHandle _arg0 = data.readInt() != 0 ? PhoneHandle.CREATOR.createFromParcel(data) : null;
                    boolean _result = isPhoneRegistered(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 74: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    int _arg0 = data.readInt();
                    // The same reads as case 71.
                    PhoneHandle _arg1 = data.readInt() != 0 ? PhoneHandle.CREATOR.createFromParcel(data) : null;
                    setPhoneSmsToSpace(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 75: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // The same reads as case 72.
                    PhoneHandle _arg0 = data.readInt() != 0 ? PhoneHandle.CREATOR.createFromParcel(data) : null;
                    int _result = getSpaceForPhoneSms(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 76: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    List<PhoneHandle> _result = getPhones();
                    reply.writeNoException();
                    // A typed PhoneHandle list goes out.
                    reply.writeTypedList(_result);
                    return true;
                }
                case 77:
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    // Two ints in order.
                    setCrossSpaceNotificationState(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 78: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    int _result = getCrossSpaceNotificationState(data.readInt());
                    reply.writeNoException();
                    // An int result.
                    reply.writeInt(_result);
                    return true;
                }
                case 79: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    List<String> _result = getPackageNames();
                    reply.writeNoException();
                    // A string list goes out; null is written as -1.
                    reply.writeStringList(_result);
                    return true;
                }
                case 80: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    // Int, string, int, read into locals in wire order.
                    setSpacePackageFlag(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case 81: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    // Int then string, and an int out.
                    int _result = getPackageFlags(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 82: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    int _arg0 = data.readInt();
                    // An int, then the Bundle behind its marker.
                    Bundle _arg1 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    setSpaceExtras(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 83: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    Bundle _result = getSpaceExtras(data.readInt());
                    reply.writeNoException();
                    // The Bundle result goes behind a marker.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 84: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    PendingIntent _arg3 = data.readInt() != 0 ? PendingIntent.CREATOR.createFromParcel(data) : null;
                    // An int, two strings, then the PendingIntent.
                    setSpaceIntent(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case 85: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    Intent _arg0 = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    Bundle _arg1 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    // The Intent and the Bundle are decoded first, then the int is read as the
                    // last argument.
                    int _result = startActivityAsUser(_arg0, _arg1, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 86: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    boolean _result = canAddMoreUsers();
                    reply.writeNoException();
                    // A boolean out.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 87: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    Notification _arg2 = data.readInt() != 0 ? Notification.CREATOR.createFromParcel(data) : null;
                    UserHandle _arg3 = data.readInt() != 0 ? UserHandle.CREATOR.createFromParcel(data) : null;
                    // All four arguments are read in the order the Proxy for code 87 wrote them.
                    int _result = notifyAsUser(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 88: {
                    data.enforceInterface("com.lorvadex.android.ssm.ISpacesManager");
                    int _arg0 = data.readInt();
                    // createTypedArray returns null for a length of -1, and null entries for
                    // elements whose marker is 0.
                    Intent[] _arg1 = data.createTypedArray(Intent.CREATOR);
                    int _arg2 = data.readInt();
                    Bundle _arg3 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    UserHandle _arg4 = data.readInt() != 0 ? UserHandle.CREATOR.createFromParcel(data) : null;
                    PendingIntent _result = getActivitiesAsCurrentUser(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // Answers the descriptor query by writing the bare string, with no token check and
                // no exception header. It is the only case here that skips enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.lorvadex.android.ssm.ISpacesManager");
                    return true;
                default:
                    // Other codes go to Binder.onTransact, which handles the system codes it knows
                    // and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
