// Stand-in for the platform's spaces service (package com.lorvadex.android.ssm.service), a device
// part that the app reaches through ISpacesManager and named IPC (transaction 16777214). It keeps
// the owner (user 0) and the spaces created on it in memory, answers from what it holds and sends
// the space broadcasts. Calls that SpacesManager makes do the work; the rest have trivial bodies.
package com.lorvadex.android.ssm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;

import com.lorvadex.android.ssm.ISpacesManager;
import com.lorvadex.android.ssm.PhoneHandle;
import com.lorvadex.android.ssm.SpaceDescriptor;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpacePackageInfo;
import com.lorvadex.android.ssm.namedipc.ISpacesService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class SpacesService extends ISpacesManager.Stub implements ISpacesService {
    public static final String DESCRIPTOR = "com.lorvadex.android.ssm.ISpacesManager";
    private static final int NAMED_IPC = 16777214;
    private static final String INTENT = "com.lorvadex.android.intent.";
    /** SpaceInfo.isOwnerSpace needs this flag on space 0. */
    private static final int OWNER_FLAGS = 0x2000000;

    /** What the service knows of one space. */
    private static class Space {
        final int id;
        final int serial;
        final long creationTime = System.currentTimeMillis();
        String name;
        int flags;
        long lastLoggedInTime;
        Bitmap icon;
        boolean running;
        String provisionUri;
        long exitOnSleepDelay;
        int notificationMode;
        int cameraMode;
        boolean passwordRecovery;
        String auth;
        Bundle apn;
        final Set<String> restrictions = new TreeSet<>();
        final Set<String> packages = new TreeSet<>();
        final Set<String> notifications = new HashSet<>();
        /** The space's row in the service's content provider. */
        final ContentValues keys = new ContentValues();

        Space(int id, int serial, String name, int flags) {
            this.id = id;
            this.serial = serial;
            this.name = name;
            this.flags = flags;
        }
    }

    private final Context context;
    private final int spaceLimit;
    private final Map<Integer, Space> spaces = new TreeMap<>();
    private final Map<String, Bundle> phones = new LinkedHashMap<>();
    private final Map<String, Integer> smsSpaces = new HashMap<>();
    private int current;
    private int notificationStack;
    private int nextId = 10;
    private int nextSerial;
    private long nextApnId = 1;
    private boolean fingerprintSwitch;
    private int sscmPort;
    private String[] sscmMailboxes;

    /**
     * @param context the host's context: its package manager gives each space its packages
     * @param ownerName the name of the owner, space 0
     * @param spaceLimit how many spaces, the owner included, there may be
     */
    public SpacesService(Context context, String ownerName, int spaceLimit) {
        attachInterface(this, DESCRIPTOR);
        this.context = context;
        this.spaceLimit = spaceLimit;
        add(0, ownerName, OWNER_FLAGS).running = true;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Adds a phone (SIM) of the device, a SIM subscription of the telephony service whose call
     * settings the system opens; it starts assigned to the owner.
     */
    public synchronized void addPhone(String phoneId, String label, SubscriptionInfo subscription) {
        Bundle phone = new Bundle();
        phone.putString("KEY_PHONE_ID", phoneId);
        phone.putCharSequence("KEY_LABEL", label);
        phone.putParcelable("KEY_COMPONENT", new ComponentName("com.android.phone",
                "com.android.services.telephony.TelephonyConnectionService"));
        phone.putInt("KEY_CAPABILITIES", 4);
        phone.putParcelable("KEY_SUBSCRIPTION_INFO", subscription);
        phone.putParcelable("KEY_CONFIG_INTENT", new Intent(TelecomManager.ACTION_SHOW_CALL_SETTINGS));
        phones.put(phoneId, phone);
    }

    private Space add(int id, String name, int flags) {
        Space space = new Space(id, nextSerial++, name, flags);
        space.packages.addAll(devicePackages());
        spaces.put(id, space);
        return space;
    }

    /** A new space has every package of the device. */
    private Set<String> devicePackages() {
        Set<String> names = new TreeSet<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return names;
    }

    /** The space, or for an unknown id a blank one outside the service: what is set on it is lost. */
    private Space space(int spaceId) {
        Space space = spaces.get(spaceId);
        return space != null ? space : new Space(spaceId, -1, null, 0);
    }

    private void broadcast(String action, int spaceId) {
        context.sendBroadcast(new Intent(action).putExtra(INTENT + "EXTRA_USER_HANDLE", spaceId));
    }

    private void infoChanged(int spaceId) {
        if (spaces.containsKey(spaceId)) {
            broadcast(INTENT + "ACTION_SPACE_INFO_CHANGED", spaceId);
        }
    }

    /** The app's parcelables have no public constructor or setters: each is read from its Bundle. */
    private static <T> T fromBundle(Parcelable.Creator<T> creator, Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private static SpaceInfo info(Space space) {
        if (space == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("id", space.id);
        bundle.putString("name", space.name);
        bundle.putInt("flags", space.flags);
        bundle.putInt("serialNumber", space.serial);
        bundle.putLong("creationTime", space.creationTime);
        bundle.putLong("lastLoggedInTime", space.lastLoggedInTime);
        bundle.putStringArrayList("restrictions", new ArrayList<>(space.restrictions));
        return fromBundle(SpaceInfo.CREATOR, bundle);
    }

    // ##### Spaces: create, list, start, switch, stop, remove

    @Override
    public synchronized UserHandle createSpace(String name, int flags) {
        if (!canAddMoreUsers()) {
            return null;
        }
        Space space = add(nextId++, name, flags);
        broadcast(INTENT + "ACTION_SPACE_CREATED", space.id);
        return UserHandle.of(space.id);
    }

    @Override
    public UserHandle createSpaceForAccount(String name, int flags, String accountType, byte[] payload) {
        return createSpace(name, flags);
    }

    @Override
    public synchronized SpaceInfo createSpace(SpaceDescriptor descriptor) {
        UserHandle handle = createSpace(descriptor.name, descriptor.flags);
        if (handle == null) {
            return null;
        }
        setSpaceIcon(handle.getIdentifier(), descriptor.icon);
        if (descriptor.registrationUri != null && !descriptor.registrationUri.toString().isEmpty()) {
            provisionSpace(descriptor.registrationUri.toString(), handle.getIdentifier());
        }
        return getSpace(handle.getIdentifier());
    }

    @Override
    public synchronized boolean canAddMoreUsers() {
        return spaces.size() < spaceLimit;
    }

    @Override
    public synchronized SpaceInfo getSpace(int spaceId) {
        return info(spaces.get(spaceId));
    }

    @Override
    public synchronized List<SpaceInfo> getSpaces() {
        return getSpaces(true);
    }

    @Override
    public synchronized List<SpaceInfo> getSpaces(boolean includeHidden) {
        List<SpaceInfo> infos = new ArrayList<>();
        for (Space space : spaces.values()) {
            SpaceInfo info = info(space);
            if (includeHidden || !info.isHidden()) {
                infos.add(info);
            }
        }
        return infos;
    }

    @Override
    public synchronized UserHandle getCurrentSpace() {
        return UserHandle.of(current);
    }

    @Override
    public synchronized boolean isSpaceRunning(int spaceId) {
        return space(spaceId).running;
    }

    @Override
    public synchronized int startSpace(int spaceId) {
        Space space = spaces.get(spaceId);
        if (space == null) {
            return -1;
        }
        if (!space.running) {
            space.running = true;
            broadcast(INTENT + "action.SPACE_STARTED", spaceId);
        }
        return 0;
    }

    @Override
    public synchronized boolean switchSpace(int spaceId) {
        Space space = spaces.get(spaceId);
        if (space == null) {
            return false;
        }
        if (spaceId != current) {
            startSpace(spaceId);
            int from = current;
            current = spaceId;
            space.lastLoggedInTime = System.currentTimeMillis();
            context.sendBroadcast(new Intent(INTENT + "ACTION_SPACE_SWITCHED")
                    .putExtra(INTENT + "EXTRA_USER_HANDLE", spaceId)
                    .putExtra(INTENT + "EXTRA_TO_USER_HANDLE", spaceId)
                    .putExtra(INTENT + "EXTRA_FROM_USER_HANDLE", from));
        }
        return true;
    }

    /** Result codes as ActivityManager.stopUser: 0 stopped, -1 unknown, -2 current, -3 owner. */
    @Override
    public synchronized int stopSpace(UserHandle handle) {
        int spaceId = handle.getIdentifier();
        Space space = spaces.get(spaceId);
        if (space == null) {
            return -1;
        } else if (spaceId == current) {
            return -2;
        } else if (spaceId == 0) {
            return -3;
        }
        if (space.running) {
            space.running = false;
            broadcast(INTENT + "ACTION_SPACE_STOPPED", spaceId);
        }
        return 0;
    }

    /** Removing the current space switches to the owner first. */
    @Override
    public synchronized boolean removeSpace(int spaceId) {
        if (spaceId == 0 || !spaces.containsKey(spaceId)) {
            return false;
        }
        if (spaceId == current) {
            switchSpace(0);
        }
        broadcast(INTENT + "ACTION_SPACE_REMOVING", spaceId);
        spaces.remove(spaceId);
        for (Bundle phone : phones.values()) {
            if (phone.getInt("KEY_ASSIGNED_SPACE") == spaceId) {
                phone.putInt("KEY_ASSIGNED_SPACE", 0);
            }
        }
        smsSpaces.values().removeAll(Collections.singleton(spaceId));
        if (notificationStack == spaceId) {
            notificationStack = 0;
        }
        broadcast(INTENT + "ACTION_SPACE_REMOVED", spaceId);
        return true;
    }

    /** Stops the space and clears what its apps left: packages, notifications and APN. */
    @Override
    public synchronized void deleteSpaceUserData(int spaceId) {
        Space space = spaces.get(spaceId);
        if (space == null || stopSpace(UserHandle.of(spaceId)) != 0) {
            return;
        }
        space.packages.clear();
        space.packages.addAll(devicePackages());
        space.notifications.clear();
        space.apn = null;
    }

    /** Records the registration URI; the space is then set up, which the platform announces. */
    @Override
    public synchronized void provisionSpace(String uri, int spaceId) {
        space(spaceId).provisionUri = uri;
        if (spaces.containsKey(spaceId)) {
            broadcast(INTENT + "ACTION_SPACE_AUTHORIZED", spaceId);
        }
    }

    /** Sets a space's flags, e.g. an owner space that is not registered yet has none. */
    public synchronized void setSpaceFlags(int spaceId, int flags) {
        space(spaceId).flags = flags;
        infoChanged(spaceId);
    }

    /** The registration URI that a space was provisioned with, or null. */
    public synchronized String getProvisionUri(int spaceId) {
        return spaces.containsKey(spaceId) ? spaces.get(spaceId).provisionUri : null;
    }

    @Override
    public synchronized void setSpaceAuth(int spaceId, int authType, String authInfo, String oldAuthInfo) {
        Space space = space(spaceId);
        if (space.auth == null || space.auth.equals(authType + ":" + oldAuthInfo)) {
            space.auth = authType + ":" + authInfo;
        }
    }

    /** A space with a password (auth) is protected. */
    @Override
    public synchronized boolean isSpaceProtected(int spaceId) {
        return space(spaceId).auth != null;
    }

    /**
     * The spaces management server's message that it recovered the space it registered under
     * registrationId, which reaches the device through the secure space client connection: only
     * while that is forced to the space's sscm_host. The space's password is then reset, and the
     * platform announces the recovery.
     */
    public synchronized void spaceRecovered(String registrationId) {
        for (Space space : spaces.values()) {
            if (registrationId.equals(space.keys.getAsString("ssms_registration_id")) && sscmMailboxes != null
                    && Arrays.asList(sscmMailboxes).contains(space.keys.getAsString("sscm_host"))) {
                space.auth = null;
                context.sendBroadcast(new Intent(INTENT + "action.SPACE_RECOVERED")
                        .putExtra(INTENT + "EXTRA_USER_HANDLE", space.id).putExtra(INTENT + "EXTRA_SUCCESS", true));
            }
        }
    }

    @Override
    public synchronized boolean switchSpaceUsingAuth(int spaceId, int authType, String authInfo) {
        return (authType + ":" + authInfo).equals(space(spaceId).auth) && switchSpace(spaceId);
    }

    // ##### Name, icon, restrictions

    @Override
    public synchronized SpaceInfo setSpaceName(int spaceId, String name) {
        space(spaceId).name = name;
        infoChanged(spaceId);
        return getSpace(spaceId);
    }

    @Override
    public synchronized Bitmap getSpaceIcon(int spaceId) {
        return space(spaceId).icon;
    }

    @Override
    public synchronized void setSpaceIcon(int spaceId, Bitmap icon) {
        space(spaceId).icon = icon;
        infoChanged(spaceId);
    }

    @Override
    public Bitmap createBadgedBitmap(Bitmap icon, int size, boolean badge) {
        return icon != null && size > 0 ? Bitmap.createScaledBitmap(icon, size, size, true) : icon;
    }

    @Override
    public synchronized void addSpaceRestriction(String restriction, int spaceId) {
        if (space(spaceId).restrictions.add(restriction)) {
            infoChanged(spaceId);
        }
    }

    @Override
    public synchronized void clearSpaceRestriction(String restriction, int spaceId) {
        if (space(spaceId).restrictions.remove(restriction)) {
            infoChanged(spaceId);
        }
    }

    @Override
    public synchronized boolean hasSpaceRestriction(String restriction, int spaceId) {
        return space(spaceId).restrictions.contains(restriction);
    }

    @Override
    public synchronized List<String> getSpaceRestrictions(int spaceId) {
        return new ArrayList<>(space(spaceId).restrictions);
    }

    @Override
    public synchronized boolean isUnknownSourcesAllowed(int spaceId) {
        return spaces.containsKey(spaceId) && !hasSpaceRestriction("no_install_unknown_sources", spaceId);
    }

    // ##### Packages and activities of a space

    @Override
    public synchronized boolean isPackageInstalledInSpace(String packageName, int spaceId) {
        return space(spaceId).packages.contains(packageName);
    }

    /** Enabling needs the package on the device; disabling takes it out of the space. */
    @Override
    public synchronized void setPackageEnabled(String packageName, boolean enabled, int spaceId) {
        if (!enabled) {
            space(spaceId).packages.remove(packageName);
        } else if (devicePackages().contains(packageName)) {
            space(spaceId).packages.add(packageName);
        }
    }

    @Override
    public synchronized List<SpacePackageInfo> getPackagesForSpace(boolean includeSystem, int spaceId) {
        List<SpacePackageInfo> result = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        for (PackageInfo info : packageManager.getInstalledPackages(0)) {
            boolean system = (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (space(spaceId).packages.contains(info.packageName) && (includeSystem || !system)) {
                Bundle bundle = new Bundle();
                bundle.putString("mName", String.valueOf(info.applicationInfo.loadLabel(packageManager)));
                bundle.putString("mPackageName", info.packageName);
                bundle.putInt("mFlags", system ? 0x10 : 0);
                bundle.putInt("mVersionCode", info.versionCode);
                result.add(fromBundle(SpacePackageInfo.CREATOR, bundle));
            }
        }
        return result;
    }

    @Override
    public synchronized List<ResolveInfo> getPossibleShortcutsForUser(int spaceId) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> result = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (isPackageInstalledInSpace(info.activityInfo.packageName, spaceId)) {
                result.add(info);
            }
        }
        return result;
    }

    /** Starts the space if needed, then the shortcut's activity. */
    @Override
    public synchronized void launchSpaceShortcut(String className, String packageName, int spaceId) {
        if (startSpace(spaceId) == 0) {
            context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(packageName, className).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public int startService(int spaceId, Intent intent) {
        return context.startService(intent) != null ? 0 : -1;
    }

    @Override
    public int startActivityAsUser(Intent intent, Bundle options, int userId) {
        context.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options);
        return 0;
    }

    @Override
    public PendingIntent getActivitiesAsCurrentUser(int requestCode, Intent[] intents, int flags, Bundle options,
            UserHandle user) {
        return PendingIntent.getActivities(context, requestCode, intents, flags, options);
    }

    // ##### Notifications: posted on the host, counted per space

    @Override
    public synchronized int notifyAsUser(String tag, int id, Notification notification, UserHandle user) {
        context.getSystemService(NotificationManager.class).notify(tag, id, notification);
        Space space = user != null ? spaces.get(user.getIdentifier()) : null;
        if (space != null && space.notifications.add(tag + ":" + id)) {
            broadcast(INTENT + "ACTION_SPACE_NOTIFICATION_UPDATE", space.id);
        }
        return 0;
    }

    @Override
    public synchronized void cancelNotificationAsSpace(String tag, int id, UserHandle user) {
        context.getSystemService(NotificationManager.class).cancel(tag, id);
        Space space = spaces.get(user.getIdentifier());
        if (space != null && space.notifications.remove(tag + ":" + id)) {
            broadcast(INTENT + "ACTION_SPACE_NOTIFICATION_UPDATE", space.id);
        }
    }

    @Override
    public void cancelNotificationAsPkgInSpace(String pkg, int userId, String tag, int id, UserHandle user) {
        cancelNotificationAsSpace(tag, id, user);
    }

    @Override
    public synchronized int getNotificationCount(int spaceId) {
        return space(spaceId).notifications.size();
    }

    @Override
    public synchronized int setNotificationStackSpace(UserHandle handle) {
        if (!spaces.containsKey(handle.getIdentifier())) {
            return -1;
        }
        notificationStack = handle.getIdentifier();
        broadcast(INTENT + "ACTION_SPACE_NOTIFICATION_UPDATE", notificationStack);
        return 0;
    }

    @Override
    public synchronized UserHandle getNotificationStackCurrentSpace() {
        return UserHandle.of(notificationStack);
    }

    // ##### Per-space settings

    @Override
    public synchronized void setSpaceExitOnSleepDelay(int spaceId, long delay) {
        space(spaceId).exitOnSleepDelay = delay;
    }

    @Override
    public synchronized long getSpaceExitOnSleepDelay(int spaceId) {
        return space(spaceId).exitOnSleepDelay;
    }

    @Override
    public synchronized void setCrossSpaceNotificationState(int spaceId, int mode) {
        space(spaceId).notificationMode = mode;
    }

    @Override
    public synchronized int getCrossSpaceNotificationState(int spaceId) {
        return space(spaceId).notificationMode;
    }

    @Override
    public synchronized void setCameraMode(UserHandle handle, int mode) {
        space(handle.getIdentifier()).cameraMode = mode;
    }

    @Override
    public synchronized int getCameraMode(UserHandle handle) {
        return space(handle.getIdentifier()).cameraMode;
    }

    @Override
    public synchronized boolean isFingerprintSwitchOn() {
        return fingerprintSwitch;
    }

    @Override
    public synchronized boolean setFingerprintSwitchMode(boolean on) {
        fingerprintSwitch = on;
        return true;
    }

    @Override
    public synchronized void setSpacePasswordRecovery(int spaceId, boolean enable) {
        space(spaceId).passwordRecovery = enable;
    }

    @Override
    public synchronized boolean isSpacePasswordRecoveryEnabled(int spaceId) {
        return space(spaceId).passwordRecovery;
    }

    @Override
    public synchronized void forceSscmConnection(int port, String[] mailboxes) {
        sscmPort = port;
        sscmMailboxes = mailboxes;
    }

    /** The platform's features are the device's. */
    @Override
    public boolean hasSystemFeature(String feature) {
        return context.getPackageManager().hasSystemFeature(feature);
    }

    // ##### APN of a space: command 0 adds or edits, 3 deletes

    @Override
    public synchronized long configAPN(UserHandle handle, Bundle apn, int command) {
        Space space = spaces.get(handle.getIdentifier());
        if (space == null) {
            return -1;
        }
        long id = apn.getLong("id", -1);
        if (command == 3) {
            if (space.apn != null && space.apn.getLong("id") == id) {
                space.apn = null;
            }
            return id;
        }
        if (id <= 0 || space.apn == null || space.apn.getLong("id") != id) {
            id = nextApnId++;
        }
        space.apn = new Bundle(apn);
        space.apn.putLong("id", id);
        // Set by the space's user, not by a device policy
        space.apn.putBoolean("fromPolicy", false);
        return id;
    }

    @Override
    public synchronized Bundle getAPNConfig(UserHandle handle) {
        Bundle apn = space(handle.getIdentifier()).apn;
        return apn != null ? new Bundle(apn) : null;
    }

    // ##### Phones: the space each is assigned to, and the space that gets its SMS

    @Override
    public synchronized List<PhoneHandle> getPhones() {
        List<PhoneHandle> result = new ArrayList<>();
        for (Bundle phone : phones.values()) {
            result.add(fromBundle(PhoneHandle.CREATOR, phone));
        }
        return result;
    }

    @Override
    public synchronized void assignPhoneToSpace(int spaceId, PhoneHandle handle) {
        Bundle phone = phones.get(handle.getPhoneId());
        if (phone != null && spaces.containsKey(spaceId)) {
            phone.putInt("KEY_ASSIGNED_SPACE", spaceId);
        }
    }

    @Override
    public synchronized int getAssignedSpaceForPhone(PhoneHandle handle) {
        Bundle phone = phones.get(handle.getPhoneId());
        return phone != null ? phone.getInt("KEY_ASSIGNED_SPACE") : 0;
    }

    @Override
    public synchronized void setPhoneSmsToSpace(int spaceId, PhoneHandle handle) {
        // -1: all spaces
        if (phones.containsKey(handle.getPhoneId()) && (spaces.containsKey(spaceId) || spaceId == -1)) {
            smsSpaces.put(handle.getPhoneId(), spaceId);
        }
    }

    @Override
    public synchronized int getSpaceForPhoneSms(PhoneHandle handle) {
        Integer spaceId = smsSpaces.get(handle.getPhoneId());
        return spaceId != null ? spaceId : 0;
    }

    // ##### The content provider's rows: one per space

    synchronized List<Integer> spaceIds() {
        return new ArrayList<>(spaces.keySet());
    }

    /** A copy of the space's row, or null for an unknown space. */
    synchronized ContentValues providerRow(int spaceId) {
        Space space = spaces.get(spaceId);
        return space != null ? new ContentValues(space.keys) : null;
    }

    synchronized boolean updateProviderRow(int spaceId, ContentValues values) {
        Space space = spaces.get(spaceId);
        if (space != null) {
            space.keys.putAll(values);
        }
        return space != null;
    }

    // ##### Named IPC: the SpacesNamedIpcData envelope in its parcel layout

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != NAMED_IPC) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        data.readInt();
        String name = data.readString();
        Object[] args = data.readArray(getClass().getClassLoader());
        Object result = null;
        Exception exception = null;
        try {
            result = namedMethod(name, args == null ? 0 : args.length).invoke(this, args);
        } catch (InvocationTargetException e) {
            exception = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } catch (ReflectiveOperationException e) {
            exception = new UnsupportedOperationException("No named method " + name);
        }
        reply.writeNoException();
        reply.writeInt(1);
        reply.writeString(name);
        reply.writeArray(args);
        reply.writeSerializable(exception);
        reply.writeValue(result);
        return true;
    }

    private static Method namedMethod(String name, int argCount) throws NoSuchMethodException {
        for (Method method : ISpacesService.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == argCount) {
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }

    // ##### Not reached by the app

    @Override public boolean switchSpaceOEM(int spaceId) { return switchSpace(spaceId); }
    @Override public Map<String, String> getQuickDeviceInfo() { return new HashMap<>(); }
    @Override public Map<String, String> getFullDeviceInfo() { return new HashMap<>(); }
    @Override public void installApp(Uri path, UserHandle targetUser) {}
    @Override public String generateSpaceAuth(int spaceId, int spaceAuthType) { return null; }
    @Override public void maskSystemFeature(String feature) {}
    @Override public void resetSystemFeatures() {}
    @Override public FeatureInfo[] getSystemAvailableFeatures() { return new FeatureInfo[0]; }
    @Override public boolean isDeviceWideCameraDisabled() { return false; }
    @Override public void setWifiConfig(UserHandle targetUser, Bundle extras) {}
    @Override public void clearWifiConfig(UserHandle targetUser, boolean shutdownNetwork) {}
    @Override public void setUninstallBlocked(String packageName, boolean block, UserHandle targetUser) {}
    @Override public int notifyAsSpace(String pkg, int uid, String tag, int id, Notification n, UserHandle u) { return 0; }
    @Override public void notifySpacePushNotification(int spaceId, Notification notification) {}
    @Override public int stopServiceInSpace(Intent service, UserHandle space) { return 0; }
    @Override public boolean isPackageInstalled(String packageName) { return false; }
    @Override public void registerListener(String[] events, int typeMask, int spaceId, Messenger receiver) {}
    @Override public boolean isPackageVisible(String packageName, int spaceId) { return false; }
    @Override public boolean addIntentFilter(IntentFilter filter, ComponentName name, int size) { return false; }
    @Override public boolean canPackageRun(int spaceId, String packageName) { return false; }
    @Override public void removePackage(int spaceId, String packageName) {}
    @Override public void setLockTimeout(long timeout) {}
    @Override public void setSpaceLevel(int spaceId, int level) {}
    @Override public void postStatusNotification(StatusBarNotification notification) {}
    @Override public void setDebugMode(boolean mode) {}
    @Override public int getPackageStatus(String packageName) { return 0; }
    @Override public void setSpaceOption(int spaceId, int p, String name) {}
    @Override public List<String> getPackageNames() { return new ArrayList<>(); }
    @Override public void clearPackageData(String packageName) {}
    @Override public void setLockEnabled(boolean enabled) {}
    @Override public int getPackageFlags(int spaceId, String packageName) { return 0; }
    @Override public long getSpaceTimestamp(int spaceId) { return 0; }
    @Override public boolean isOptionSet(int spaceId, int p, String name) { return false; }
    @Override public void setSpacePackageFlag(int spaceId, String packageName, int flags) {}
    @Override public int getSpaceOption(int spaceId, int p, String name) { return 0; }
    @Override public void resetSpace(int spaceId) {}
    @Override public String getSpaceName(int spaceId) { return null; }
    @Override public void setSpaceData(int spaceId, byte[] value, int version) {}
    @Override public void setSpaceFlag(int spaceId, String name, boolean enabled) {}
    @Override public void setPackageAlias(String packageName, String name) {}
    @Override public void cancelStatusNotification(StatusBarNotification notification) {}
    @Override public boolean isSpaceHidden(int spaceId) { return false; }
    @Override public void resetAll() {}
    @Override public String getSpaceDescription(int spaceId) { return null; }
    @Override public void setDurationLimit(long limit, int spaceId) {}
    @Override public Uri getSpaceUri(int spaceId) { return null; }
    @Override public Uri getPhoneHandleUri(PhoneHandle handle) { return null; }
    @Override public void launchIntent(Intent intent, int flags) {}
    @Override public void setSpaceMode(int spaceId, int mode) {}
    @Override public void setSpaceUri(Uri uri, PhoneHandle handle) {}
    @Override public void setSpaceIntent(int spaceId, String action, String key, PendingIntent extras) {}
    @Override public void setSpaceExtras(int spaceId, Bundle extras) {}
    @Override public int checkPackageAccess(String sender, String receiver, boolean ignoreState) { return 0; }
    @Override public int checkPackageAccessForUser(String s, String r, boolean ignoreState, int flags) { return 0; }
    @Override public boolean isPackageAllowed(String packageName) { return false; }
    @Override public long getLockTimeout() { return 0; }
    @Override public void setTaskLimit(long limit, int spaceId) {}
    @Override public Bundle getManagerExtras() { return null; }
    @Override public boolean isPhoneRegistered(PhoneHandle handle) { return false; }
    @Override public Bundle getSpaceExtras(int spaceId) { return null; }
}
