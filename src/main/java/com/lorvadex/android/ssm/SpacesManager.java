package com.lorvadex.android.ssm;

import android.app.ActivityManagerNative;
import android.app.ActivityThread;
import android.app.IApplicationThread;
import android.app.IServiceConnection;
import android.app.KeyguardManager;
import android.app.LoadedApk;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;

import com.lorvadex.android.ssm.namedipc.RequiresFullPlatform;
import com.lorvadex.android.ssm.namedipc.SincePlatform;
import com.lorvadex.android.ssm.namedipc.RequiresFeature;
import com.lorvadex.android.ssm.namedipc.SinceSdk;
import com.lorvadex.android.ssm.namedipc.SpacesNamedIpcData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SpacesManager implements SpaceManager {

    private static final String TAG = SpacesManager.class.getSimpleName();
    public static final Uri SPACES_URI = SpacesProvider.SPACES_URI;

    /* How long getService waits for the bound service's connection */
    private static final int CONNECTION_TIMEOUT_SECONDS = 10;

    /**
     * Service connection callbacks are posted to this dedicated thread, not the caller's looper.
     * getService blocks the calling thread in takeConnection until onServiceConnected runs (or
     * CONNECTION_TIMEOUT_SECONDS pass). If that callback needed the caller's own looper, as on a
     * call made from the main thread, it could never arrive while the caller waits.
     */
    private static HandlerThread bindThread = new HandlerThread("BindServiceThread");
    private static Handler bindHandler;

    @Keep
    private Context mContext;
    private ServiceWaiter connection = null;

    static {
        // Started once per process when the class loads. The thread is never quit, so the handler
        // stays valid for every instance.
        bindThread.start();
        bindHandler = new Handler(bindThread.getLooper());
    }

    /* When set, used instead of binding to the service */
    private final ISpacesManager boundService;

    /* The service that each new SpacesManager uses instead of binding, on a host that lacks it */
    private static volatile ISpacesManager defaultService;

    /**
     * @param appContext
     *            context of the currently running application
     */
    public SpacesManager(Context appContext) {
        mContext = appContext;
        boundService = defaultService;
    }

    /** Every SpacesManager created after this call uses the given service (null: binds again). */
    public static void setDefaultService(ISpacesManager service) {
        defaultService = service;
    }

    /**
     * Binds to the service and waits for the connection. The caller is responsible for unbinding.
     */
    private ISpacesManager getService() throws RemoteException {
        if (boundService != null) {
            return boundService;
        }

        final Intent i = new Intent("com.lorvadex.android.ssm.ISpacesManager");
        i.setPackage("com.lorvadex.android.ssm.service");

        // The binding is kept in a single field, so only one call may hold it at a time. Every
        // caller locks this object before calling here and calls unbindConnection in a finally
        // block.
        connection = new ServiceWaiter();
        if (!bindSpacesService(i, connection, Context.BIND_AUTO_CREATE)) {
            // A failed bind still registered the connection's dispatcher, so it is unbound before
            // throwing; the caller's finally-block unbind then has nothing to release.
            unbindConnection();
            throw new RemoteException("Could not bind to SpacesManagerService");
        }

        // Blocks until onServiceConnected queues the binder, at most CONNECTION_TIMEOUT_SECONDS.
        // A timeout, an interrupt or another failure while waiting becomes a RemoteException.
        return connection.takeConnection();
    }

    private void unbindConnection() {
        // Does nothing when nothing is bound. Unbinding an unregistered connection throws
        // IllegalArgumentException, which is logged. The field is cleared either way, so the next
        // call binds afresh.
        if(connection != null) {
            try {
                mContext.unbindService(connection);
            } catch(IllegalArgumentException e) {
                Log.w(TAG, "unBind - can not unbind, already unbound.");
            } finally {
                connection = null;
            }
        }
    }

    /**
     * Binds to a service by invoking ActivityManagerNative#bindService through reflection.
     *
     * @return true if the binder succeeded or false if not
     */
    private boolean bindSpacesService(Intent intent, ServiceConnection conn, int flags) {
        // Binds through the activity manager's hidden bindService by reflection. It passes this
        // process's user id explicitly and delivers callbacks on bindHandler. Only a result of 1
        // returns true. A result of -1 becomes a SecurityException, which the catch below does not
        // intercept.
        final String methodName = "bindService";
        int result;
        try {
            UserHandle user = android.os.Process.myUserHandle();
            ActivityThread mainThread = ActivityThread.currentActivityThread();
            LoadedApk mPackageInfo = mainThread.getApplication().mLoadedApk;

            IServiceConnection binder;

            Method bindServiceMethod;
            Object bindResult;
            if (conn == null) {
                throw new IllegalArgumentException("connection is null");
            } else {
                // The dispatcher wraps conn so the system can call back into it. The handler
                // argument is what routes onServiceConnected to bindThread.
                binder = mPackageInfo.getServiceDispatcher(conn, mContext, bindHandler, flags);
            }

            // From SDK 23 the hidden method takes the calling package name before the user id;
            // older releases lack that String parameter. getDeclaredMethod needs the exact
            // parameter list, so a mismatch ends in NoSuchMethodException and a false return.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                bindServiceMethod = ActivityManagerNative.getDefault().getClass().getDeclaredMethod(methodName,
                        IApplicationThread.class, IBinder.class, Intent.class, String.class,
                        IServiceConnection.class, int.class, String.class, int.class);
                // The IBinder token argument is null because this bind is not tied to an activity.
                bindResult = bindServiceMethod
                        .invoke(
                                ActivityManagerNative.getDefault(),
                                mainThread.getApplicationThread(),
                                null,
                                intent,
                                intent.resolveTypeIfNeeded(mContext.getContentResolver()),
                                binder,
                                flags,
                                mContext.getPackageName(),
                                user.getIdentifier()
                        );
            } else {
                bindServiceMethod = ActivityManagerNative.getDefault().getClass().getDeclaredMethod(methodName,
                        IApplicationThread.class, IBinder.class, Intent.class, String.class,
                        IServiceConnection.class, int.class, int.class);
                bindResult = bindServiceMethod
                        .invoke(
                                ActivityManagerNative.getDefault(),
                                mainThread.getApplicationThread(),
                                null,
                                intent,
                                intent.resolveTypeIfNeeded(mContext.getContentResolver()),
                                binder,
                                flags,
                                user.getIdentifier()
                        );
            }

            // invoke returns the int result boxed.
            if (bindResult instanceof Integer) {
                result = (Integer) bindResult;
            } else {
                Log.wtf(TAG, "Got a result from ActivityManagerNative but it is not an integer: "
                        + bindResult.toString());
                return false;
            }

            // -1: permission denied, 0: not bound, 1: bound
            switch (result) {
                case -1:
                    throw new SecurityException("Requires MANAGE_SPACES permission to bind");
                case 0:
                    return false;
                case 1:
                    return true;
                default:
                    return false;
            }
        } catch (NoSuchMethodException |
                 IllegalAccessException |
                 InvocationTargetException e) {
            // A RemoteException thrown by the activity manager arrives wrapped in
            // InvocationTargetException and also ends in a false return.
            Log.e(TAG, "Could not invoke failover bindService", e);
        }

        return false;
    }

    // ##### NamedIpc API options pass-through

    com.lorvadex.android.ssm.namedipc.ISpacesService ipc = createIpcProxy();

    /**
     * Called from the field initializer during construction, so the handler receives this instance
     * before the constructor body assigns mContext. Every call made on ipc is dispatched to that
     * handler.
     */
    private com.lorvadex.android.ssm.namedipc.ISpacesService createIpcProxy(){
        return (com.lorvadex.android.ssm.namedipc.ISpacesService) Proxy.newProxyInstance(
                com.lorvadex.android.ssm.namedipc.ISpacesService.class.getClassLoader(),
                new Class[]{com.lorvadex.android.ssm.namedipc.ISpacesService.class},
                new SpacesManagerInvocationHandler(this));
    }

    /**
     * Makes a call over Named IPC for a method of the proxied interface.
     *
     * @param method
     *          the method being proxied
     * @param args
     *          the arguments of the proxied method
     * @return
     *          the return value, if any, from the proxied method
     */
    Object namedIpc(Method method, Object... args) {

        // The platform checks run in this order: SinceSdk, RequiresFullPlatform, SincePlatform,
        // RequiresFeature. All of them run before binding, so an unsupported method throws
        // UnsupportedOperationException without contacting the service. Each check is a system
        // feature lookup; for example, a since() of 3 requires the feature
        // "com.lorvadex.android.sdk3".
        if (method.isAnnotationPresent(SinceSdk.class)){

            // The method has a SinceSdk annotation, declaring it as the first SDK to
            // support feature. Verify that we run on such a platform.

            SinceSdk annotation = method.getAnnotation(SinceSdk.class);
            String feature = "com.lorvadex.android.sdk"+annotation.since();

            if (!mContext.getPackageManager().hasSystemFeature(feature)){
                throw new UnsupportedOperationException(String.format(
                        "Method(%s) requires platform support for SDK %s or higher.",
                        method.getName(),
                        annotation.since()));
            }
        }

        // Throw exception if the method requires full platform integration and this is not provided.
        if (method.isAnnotationPresent(RequiresFullPlatform.class)){
            if (!mContext.getPackageManager().hasSystemFeature("com.lorvadex.android.platform.full")) {
                throw new UnsupportedOperationException(String.format("Method(%s) requires full platform integration", method.getName()));
            }
        }

        // Throw exception if the method requires a minimum platform version, and the current platform offers a lower one.
        if (method.isAnnotationPresent(SincePlatform.class)) {
            SincePlatform platformAnnotation = method.getAnnotation(SincePlatform.class);
            // For example, a version of 2 requires
            // "com.lorvadex.android.platform.v2".
            String version = "com.lorvadex.android.platform.v" + platformAnnotation.version();

            if (!mContext.getPackageManager().hasSystemFeature(version)) {
                throw new UnsupportedOperationException(String.format("Method(%s) requires platform version %s or higher.", method.getName(), platformAnnotation.version()));
            }
        }

        // Throw exception if the method requires a feature.
        if (method.isAnnotationPresent(RequiresFeature.class)) {
            RequiresFeature av = method.getAnnotation(RequiresFeature.class);
            // Every listed feature must be present, and the first missing one is reported. An
            // empty list passes.
            for (String requiredFeature : av.features()) {
                if (!mContext.getPackageManager().hasSystemFeature(requiredFeature)) {
                    throw new UnsupportedOperationException(String.format("Method(%s) requires feature: %s", method.getName(), requiredFeature));
                }
            }
        }

        SpacesNamedIpcData data = null;
        Parcel p = null;
        Parcel r = null;
        IBinder i;

        // Only the transaction is locked, because it uses the shared connection field. The feature
        // checks above run without the lock.
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                // Data will contain the parcelized input parameters and/or the output.
                data = new SpacesNamedIpcData(method.getName(), args);

                i = ism.asBinder();

                // Send input parameters as parcelable and return values as parcelable

                p = Parcel.obtain();
                r = Parcel.obtain();

                // Same layout as a generated AIDL call with one parcelable argument: the interface
                // token, then 1 as the non-null marker, then the data. The service must dispatch
                // on this exact transaction code.
                p.writeInterfaceToken(i.getInterfaceDescriptor());
                p.writeInt(1);
                data.writeToParcel(p, 0);
                i.transact(16777214, p, r, 0);

                // Rethrows any exception the service wrote into the reply, before anything else is
                // read.
                r.readException();
                // A nonzero int means a result parcel follows. It is read back into the same data
                // object, so getException and getResult reflect the reply. With 0, data still
                // holds only what was sent.
                if (r.readInt() != 0) {
                    data.readFromParcel(r);
                }
            } catch (RemoteException re) {
                Log.e(TAG, "namedIpc(" + method + ") - error communicating with SpacesManagerService", re);
                // A transport failure gives a null return rather than an exception.
                data = null;
            } finally {
                if (r != null) {
                    r.recycle();
                }
                if (p != null) {
                    p.recycle();
                }

                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }

        Exception x = null;

        if (data != null) {
            // Exceptions the service caught travel in the reply and are rethrown here on the
            // caller's thread. Unchecked ones keep their type; checked ones are wrapped.
            x = data.getException();
        }

        if (x != null) {
            if (x instanceof RuntimeException) {
                throw (RuntimeException) x;
            } else {
                throw new RuntimeException("Unknown exception thrown by SpacesManagerService.", x);
            }
        }

        // null when the call failed or the reply carried no result.
        return data != null ? data.getResult() : null;
    }

    /**
     * Gets the {@link SpaceInfo} associated with a space
     *
     * @param userHandle
     *            {@link UserHandle} of the space
     * @return {@link SpaceInfo} of the space, or null if the handle is null or the service call failed
     */
    @Override
    public SpaceInfo getSpaceInfo(UserHandle userHandle) {
        SpaceInfo spaceInfo = null;

        // Checked before binding. Most other methods dereference the handle after the bind, so a
        // null handle there throws NullPointerException while the finally block still unbinds.
        if (userHandle == null) {
            return null;
        }

        // Every service call in this class follows this pattern: bind, make one call, unbind in
        // finally, all under the lock. A RemoteException is logged and a default value is returned
        // instead of being thrown.
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                spaceInfo = ism.getSpace(userHandle.getIdentifier());
            } catch(RemoteException re) {
                Log.e(TAG, "getSpace - error communicating with SpacesManagerService", re);
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }

        return spaceInfo;
    }

    /**
     * Gets the avatar icon associated with a space.
     *
     * @param userHandle
     *            {@link UserHandle} of the space
     * @return {@link Bitmap} containing the avatar icon of the space
     */
    @Override
    public Bitmap getSpaceIcon(UserHandle userHandle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return ism.getSpaceIcon(userHandle.getIdentifier());
            } catch(RemoteException re) {
                Log.e(TAG, "getSpaceIcon - error communicating with SpacesManagerService", re);
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }

        return null;
    }

    /**
     * Sets a new avatar icon for a space
     *
     * @param userHandle
     *            {@link UserHandle} of the space
     * @param icon
     *            {@link Bitmap} of icon to associated with the space
     */
    @Override
    public void setSpaceIcon(UserHandle userHandle, Bitmap icon) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                ism.setSpaceIcon(userHandle.getIdentifier(), icon);
            } catch(RemoteException re) {
                Log.e(TAG, "setSpaceIcon - error communicating with SpacesManagerService", re);
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }
    }

    /**
     * Creates a badged copy of an icon.
     *
     * @param icon
     *            {@link Bitmap} of the icon
     * @param badgeColor
     *            color of the badge
     * @param isBadge
     *            whether a badge should be added
     * @return {@link Bitmap} of the badged icon, or null on error
     */
    @Deprecated
    @Override
    public Bitmap createBadgedBitmap(Bitmap icon, int badgeColor, boolean isBadge) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return ism.createBadgedBitmap(icon, badgeColor, isBadge);
            } catch(RemoteException re) {
                Log.e(TAG, "setSpaceIcon - error communicating with SpacesManagerService", re);
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }

        return null;
    }


    /**
     * @see com.lorvadex.android.ssm.SpaceManager#getSpaces()
     */
    @Override
    public List<SpaceInfo> getSpaces() {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return ism.getSpaces();
            } catch(RemoteException re) {
                Log.e(TAG, "getSpaces - error communicating with SpacesManagerService", re);
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }

        return null;
    }

    @Override
    public SpaceInfo setSpaceName(UserHandle userHandle, String name) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return ism.setSpaceName(userHandle.getIdentifier(), name);
            } catch(RemoteException re) {
                Log.e(TAG, "setSpaceName - error communicating with SpacesManagerService", re);
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }

        return null;
    }

    @Override
    public UserHandle createSpace(String name, int flags) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return ism.createSpace(name, flags);
            } catch(RemoteException re) {
                Log.e(TAG, "createSpace - error communicating with SpacesManagerService", re);
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }

        return null;
    }

    @Override
    public UserHandle createSpaceForAccount(String name, int flags, String accountType, byte[] payload) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return ism.createSpaceForAccount(name, flags, accountType, payload);
            } catch(RemoteException re) {
                Log.e(TAG, "createSpace - error communicating with SpacesManagerService", re);
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }

        return null;
    }

    @Override
    public boolean switchSpace(UserHandle userHandle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return ism.switchSpace(userHandle.getIdentifier());
            } catch(RemoteException re) {
                Log.e(TAG, "switchSpace - error communicating with SpacesManagerService", re);
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }

        return false;
    }

    @Override
    public boolean removeSpace(UserHandle userHandle) {

        synchronized(this) {

            try {
                ISpacesManager ism = getService();
                return ism.removeSpace(userHandle.getIdentifier());
            } catch (RemoteException re) {
                Log.e(TAG, "removeSpace - error communicating with SpacesManagerService", re);
            } finally {
                unbindConnection();
            }
        }

        return false;
    }

    @Override
    public boolean isSecure(UserHandle userHandle) {
        synchronized(this) {
            try {
                ISpacesManager ism = getService();
                return ism.isSpaceProtected(userHandle.getIdentifier());
            } catch (RemoteException re) {
                Log.e(TAG, "isSpaceProtected - error communicating with SpacesManagerService", re);
            } finally {
                unbindConnection();
            }
        }

        return false;
    }

    @Override
    public boolean isSpaceRunning(UserHandle userHandle) {

        synchronized(this) {

            try {
                ISpacesManager ism = getService();
                return ism.isSpaceRunning(userHandle.getIdentifier());
            } catch (RemoteException re) {
                Log.e(TAG, "isSpaceRunning - error communicating with SpacesManagerService", re);
            } finally {
                unbindConnection();
            }
        }

        return false;
    }

    /**
     * Starts a specified intent in a specified space.
     *
     * @param intent
     *            the intent to start
     * @param userHandle
     *            the {@link UserHandle} of the space in which the intent will
     *            be started
     * @return Returns an integer result code, or -1 on error.
     */
    @Override
    public int startServiceInSpace(Intent intent, UserHandle userHandle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return ism.startService(userHandle.getIdentifier(), intent);
            } catch(RemoteException re) {
                Log.e(TAG, "startService - error communicating with SpacesManagerService", re);
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }

        // -1 is the error value, returned only when the service cannot be reached.
        return -1;
    }

    /**
     * @param component
     *            the component to use
     * @param handle
     *            the {@link UserHandle} for the space
     */
    @Override
    public void launchSpaceShortcut(ComponentName component, UserHandle handle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                ism.launchSpaceShortcut(component.getClassName(), component.getPackageName(),
                        handle.getIdentifier());
            } catch(RemoteException re) {
                Log.e(TAG,
                        "launchSpaceShortcut - error communicating with SpacesManagerService",
                        re);
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }
    }

    /**
     * Gets the possible launcher activities for a {@link UserHandle}
     *
     * @param handle
     *            the {@link UserHandle} of the space
     * @return List of the possible launcher activities for the space, or null
     *         if there was an error communicating with the service
     */
    @Override
    public List<ResolveInfo> getLauncherActivities(UserHandle handle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return ism.getPossibleShortcutsForUser(handle.getIdentifier());
            } catch(RemoteException re) {
                Log.e(TAG,
                        "getPossibleShortcutsForUser - error communicating with SpacesManagerService",
                        re);
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }

        return null;
    }

    /**
     * @param handle
     *            the {@link UserHandle} of the space
     * @return the result from the service, or -1 if there was an error contacting the service
     */
    @Override
    public int startSpace(UserHandle handle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return ism.startSpace(handle.getIdentifier());
            } catch(RemoteException re) {
                Log.e(TAG, "startSpace - error communicating with SpacesManagerService", re);
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }

        return -1;
    }

    /**
     * Queries if the package is installed in a specified space
     *
     * @param packageName
     *            the package to check
     * @param userHandle
     *            the {@link UserHandle}  of the space in which to check
     * @return true if the package is installed in the specified space
     */
    public boolean isPackageInstalledInSpace(String packageName, UserHandle userHandle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return ism.isPackageInstalledInSpace(packageName, userHandle.getIdentifier());
            } catch (RemoteException re) {
                Log.e(TAG, "isPackageInstalledInSpace - error communicating with SpacesManagerService", re);
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }

        return false;
    }

    /**
     * Changes if a package is enabled or disabled
     *
     * @param packageName
     *            the package to be changed
     * @param isEnabled
     *            whether the package should be enabled
     * @param userHandle
     *            the {@link UserHandle} of the space for whom to change the package
     */
    @Override
    public void setPackageEnabled(String packageName, boolean isEnabled, UserHandle userHandle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                ism.setPackageEnabled(packageName, isEnabled, userHandle.getIdentifier());
            } catch (RemoteException re) {
                Log.e(TAG, "isPackageInstalledInSpace - error communicating with SpacesManagerService", re);
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }
    }

    @Override
    public List<SpacePackageInfo> getSpacePackages(boolean includeSystem, UserHandle userHandle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return ism.getPackagesForSpace(includeSystem, userHandle.getIdentifier());
            } catch (RemoteException re) {
                Log.e(TAG, "getPackagesForSpace - error communicating with SpacesManagerService", re);
            } finally {
                unbindConnection();
            }
        }

        return null;
    }

    @Override
    public void addSpaceRestriction(String restriction, UserHandle userHandle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                ism.addSpaceRestriction(restriction, userHandle.getIdentifier());
            } catch (RemoteException re) {
                Log.e(TAG, "addSpaceRestriction - error communicating with SpacesManagerService", re);
            } finally {
                unbindConnection();
            }
        }
    }

    @Override
    public void clearSpaceRestriction(String restriction, UserHandle userHandle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                ism.clearSpaceRestriction(restriction, userHandle.getIdentifier());
            } catch (RemoteException re) {
                Log.e(TAG, "clearSpaceRestriction - error communicating with SpacesManagerService", re);
            } finally {
                unbindConnection();
            }
        }
    }

    /**
     * Tells whether or not a space has a particular restriction
     *
     * @param restriction
     *            the restriction to check
     * @param userHandle
     *            Space in which to check
     * @return false if the restriction is not found, true if the restriction is found;
     * throws a RuntimeException if an error occurs
     */
    @Override
    public boolean hasSpaceRestriction(String restriction, UserHandle userHandle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return ism.hasSpaceRestriction(restriction, userHandle.getIdentifier());
            } catch (RemoteException re) {
                Log.e(TAG, "hasSpaceRestriction - error communicating with SpacesManagerService", re);
            } finally {
                unbindConnection();
            }
        }

        // Unlike the other queries, a communication failure here throws instead of returning
        // false, so a false result always comes from the service.
        throw new RuntimeException("Cannot determine if space has restriction " + restriction + " due to an error.");
    }

    /**
     * Gets the restrictions of a space
     *
     * @param userHandle
     *            {@link UserHandle} of the space
     * @return the list of restrictions, or null if an error occurs
     */
    @Override
    public List<String> getRestrictions(UserHandle userHandle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return ism.getSpaceRestrictions(userHandle.getIdentifier());
            } catch (RemoteException re){
                Log.e(TAG, "getSpaceRestrictions - error communicating with SpacesManagerService", re);
            } finally {
                unbindConnection();
            }
        }
        return null;
    }

    @Override
    public boolean isUnknownSourcesAllowed(UserHandle userHandle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return ism.isUnknownSourcesAllowed(userHandle.getIdentifier());
            } catch (RemoteException re) {
                Log.e(TAG, "isUnknownSourcesAllowed - error communicating with SpacesManagerService", re);
            } finally {
                unbindConnection();
            }

        }

        return false;
    }

    @Override
    public int getNotificationCount(UserHandle handle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return ism.getNotificationCount(handle.getIdentifier());
            } catch (RemoteException re) {
                Log.e(TAG, "getNotificationCount - error communicating with SpacesManagerService", re);
            } finally {
                unbindConnection();
            }
        }
        return -1;
    }


    @Override
    public void provisionSpace(String registrationUri, UserHandle userHandle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                ism.provisionSpace(registrationUri, userHandle.getIdentifier());
            } catch(RemoteException re) {
                Log.e(TAG, "provisionSpace - error communicating with SpacesManagerService", re);
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }
    }

    /**
     * @param userHandle
     *            {@link UserHandle} of the space
     */
    @Override
    public void deleteSpaceUserData(UserHandle userHandle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                ism.deleteSpaceUserData(userHandle.getIdentifier());
            } catch(RemoteException re) {
                Log.e(TAG, "deleteSpaceUserData - error communicating with SpacesManagerService");
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }
    }

    /**
     * Reads the system property ro.ss.version, falling back to persist.sys.ss_version.
     *
     * @return The LorvaDex OS version.
     */
    public static String getSsVersion() {
        // TextUtils.isEmpty treats null and empty as unset. The persisted property is the
        // fallback, then the literal "Unknown Version".
        final String ssVersion = SystemProperties.get("ro.ss.version", "");

        if(TextUtils.isEmpty(ssVersion)) {
            return SystemProperties.get("persist.sys.ss_version", "Unknown Version");
        } else {
            return ssVersion;
        }
    }

    /**
     * Returns true on platforms where UserInfo has no SS_FLAG_SPACE field.
     */
    public static boolean lacksSpaceFlag() {

        try {
            // getField sees only public fields, including inherited ones, so a non-public field
            // counts as missing.
            UserInfo.class.getField("SS_FLAG_SPACE");
        } catch (NoSuchFieldException ex) {
            return true;
        }

        return false;
    }

    @Override
    public void setSpaceExitOnSleepDelay(UserHandle handle, long delayMinutes) {
        synchronized (this) {
            try {
                getService().setSpaceExitOnSleepDelay(handle.getIdentifier(), delayMinutes);
            } catch (RemoteException re) {
                Log.e(TAG, "setSpaceExitOnSleepDelay - error communicating with SpacesManagerService", re);
            } finally {
                unbindConnection();
            }
        }
    }

    @Override
    public long getSpaceExitOnSleepDelay(UserHandle handle) {
        synchronized (this) {
            try {
                return getService().getSpaceExitOnSleepDelay(handle.getIdentifier());
            } catch (RemoteException re) {
                Log.e(TAG, "getSpaceExitOnSleepDelay - error communicating with SpacesManagerService", re);
            } finally {
                unbindConnection();
            }
        }

        // 0 is returned on failure and cannot be told apart from a stored delay of 0.
        return 0;
    }

    @Override
    public void setCrossSpaceNotificationState(UserHandle handle, int flags) {
        synchronized (this) {
            try {
                getService().setCrossSpaceNotificationState(handle.getIdentifier(), flags);
            } catch (RemoteException re) {
                Log.e(TAG, "setCrossSpaceNotificationState - error communicating with SpacesManagerService");
            } finally {
                unbindConnection();
            }
        }
    }

    @Override
    public int getCrossSpaceNotificationState(UserHandle handle) {
        synchronized (this) {
            try {
                return getService().getCrossSpaceNotificationState(handle.getIdentifier());
            } catch (RemoteException re) {
                Log.e(TAG, "getCrossSpaceNotificationState - error communicating with SpacesManagerService");
            } catch(NullPointerException npe) {
                Log.e(TAG, "getCrossSpaceNotificationState got NPE, defaulting to disabled");
            } finally {
                unbindConnection();
            }
        }

        return 0;
    }

    /**
     * Sets the space's auth information.
     *
     * @param handle The handle of space to set its auth information.
     * @param authType The type of auth.
     * @param sensitiveAuthInfo The auth input.
     * @param oldPassword The old password.
     */
    public void setSpaceAuth(UserHandle handle, int authType, String sensitiveAuthInfo, String oldPassword) {
        synchronized (this) {
            try {
                getService().setSpaceAuth(handle.getIdentifier(), authType, sensitiveAuthInfo, oldPassword);
            } catch (RemoteException re) {
                Log.e(TAG, "setSpaceAuth - error communicating with SpacesManagerService");
            } finally {
                unbindConnection();
            }
        }
    }

    /**
     * Switches to the specific space using auth information.
     *
     * @param handle The handle of space to switch.
     * @param authType The type of auth.
     * @param sensitiveAuthInfo The auth input.
     *
     * @return the result from the service, or false on error.
     */
    public boolean switchSpaceUsingAuth(UserHandle handle, int authType, String sensitiveAuthInfo) {
        synchronized (this) {
            try {
                return getService().switchSpaceUsingAuth(handle.getIdentifier(), authType, sensitiveAuthInfo);
            } catch (RemoteException re) {
                Log.e(TAG, "switchSpaceUsingAuth - error communicating with SpacesManagerService");
            } finally {
                unbindConnection();
            }
        }

        return false;
    }

    /**
     * Get the current user in the space hierarchy.
     * @return the current user
     */
    @Override
    public UserHandle getCurrentUser() {
        synchronized (this) {
            try {
                return getService().getCurrentSpace();
            } catch (RemoteException re) {
                Log.e(TAG, "getCurrentSpace - error communicating with SpacesManagerService");
            } finally {
                unbindConnection();
            }
            // null on failure. isCurrentSpaceOwner and switchToSpace pass this value on.
            return null;
        }
    }

    @Override
    public long getSerialNumberForUser(UserHandle handle) {
        // Answered locally by UserManager, with no binding and no lock.
        UserManager userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
        return userManager.getSerialNumberForUser(handle);
    }

    /**
     * Assigns a phone handle to a space
     *
     * @param handle
     *            the handle of the space
     * @param phoneHandle
     *            the phone handle
     */
    @Override
    public void assignPhoneToSpace(UserHandle handle, PhoneHandle phoneHandle) {
        synchronized (this) {
            try {
                getService().assignPhoneToSpace(handle.getIdentifier(), phoneHandle);
            } catch (RemoteException re) {
                Log.e(TAG, "assignPhoneToSpace - error communicating with SpacesManagerService");
            } finally {
                unbindConnection();
            }
        }
    }

    @Override
    public UserHandle getAssignedSpaceForPhone(PhoneHandle phoneHandle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return new UserHandle(ism.getAssignedSpaceForPhone(phoneHandle));
            } catch (RemoteException re) {
                Log.e(TAG, "getAssignedSpaceForPhone - error communicating with SpacesManagerService");
            } finally {
                unbindConnection();
            }
        }

        // On failure the owner handle is returned, so callers cannot tell an error from an
        // assignment to the owner.
        return UserHandle.OWNER;
    }

    /**
     * Sets the phone to use SMS in a space
     *
     * @param handle
     *            the handle of the space
     * @param phoneHandle
     *            the phone handle to set the SMS on
     */
    @Override
    public void setPhoneSmsToSpace(UserHandle handle, PhoneHandle phoneHandle) {
        synchronized (this) {
            try {
                getService().setPhoneSmsToSpace(handle.getIdentifier(), phoneHandle);
            } catch (RemoteException re) {
                Log.e(TAG, "setPhoneSmsToSpace - error communicating with SpacesManagerService");
            } finally {
                unbindConnection();
            }
        }
    }

    /**
     * @param senderHandle
     *            phone handle
     * @return handle of the space for the phone's SMS, or the owner on error
     */
    @Override
    public UserHandle getSpaceForPhoneSms(PhoneHandle senderHandle) {
        synchronized (this) {
            try {
                ISpacesManager ism = getService();
                return new UserHandle(ism.getSpaceForPhoneSms(senderHandle));
            } catch (RemoteException re) {
                Log.e(TAG, "getSpaceForPhoneSms - error communicating with SpacesManagerService");
            } finally {
                unbindConnection();
            }
        }

        // Same fallback to the owner handle as getAssignedSpaceForPhone.
        return UserHandle.OWNER;
    }

    /**
     * Gets all the phones
     *
     * @return List containing the phone handles, empty on error
     */
    @Override
    public List<PhoneHandle> getPhoneHandles() {
        synchronized (this) {
            try {
                return getService().getPhones();
            } catch (RemoteException re) {
                Log.e(TAG, "getPhones - error communicating with SpacesManagerService");
            } finally {
                unbindConnection();
            }
        }

        // Collections.emptyList is immutable, so callers must not add to the list returned on
        // failure.
        List<PhoneHandle> results = Collections.emptyList();

        return results;
    }

    /**
     * @param handle
     *            {@link UserHandle} of the space
     * @param options
     *            Bundle of options
     * @param command
     *            the command value
     */
    @Override
    public long configAPN(UserHandle handle, Bundle options, int command) {
        // Goes through the named IPC proxy rather than the bound ISpacesManager interface.
        return ipc.configAPN(handle, options, command);
    }

    @Override
    public Bundle getAPNConfig(UserHandle handle) {
        return ipc.getAPNConfig(handle);
    }

    @Override
    public boolean canAddMoreUsers() {
        synchronized (this) {

            try {
                return getService().canAddMoreUsers();
            } catch(RemoteException re) {
                Log.e(TAG, "canAddMoreUsers - error communicating with SpacesManagerService");
            } finally {
                unbindConnection();
            }

        }

        return false;
    }


    public int startActivityAsUser(Intent intent, Bundle options, int resolvedUser) {
        synchronized (this) {
            try {
                return getService().startActivityAsUser(intent, options, resolvedUser);
            } catch(RemoteException re) {
                Log.e(TAG, "startActivityAsUser - error communicating with SpacesManagerService");
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }

        return -1;
    }

    @Override
    public boolean isCurrentSpaceOwner() {
        // Compares the current user's id with 0; getCurrentUser may return null on failure.
        return UserHandleUtils.getUserId(getCurrentUser()) == 0;
    }

    @Override
    public int notifyAsUser(String tag, int id, Notification notification, UserHandle handle) {
        synchronized (this) {
            try {
                return getService().notifyAsUser(tag, id, notification, handle);
            } catch(RemoteException re) {
                Log.e(TAG, "notifyAsUser - error communicating with SpacesManagerService");
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }

        return -1;
    }

    @Override
    public void cancelNotification(String tag, int id, UserHandle handle) {
        // From SDK 22 the variant that also passes this app's package name and the calling user id
        // is used. Binder.getCallingUid returns this process's own uid when no incoming binder
        // call is being handled.
        if (SystemFeatureUtils.getSdkVersion(mContext) >= 22) {
            String packageName = mContext.getPackageName();
            int userId = UserHandleUtils.getUserIdFromUid(Binder.getCallingUid());

            ipc.cancelNotificationAsPkgInSpace(packageName, userId, tag, id, handle);
        } else {
            ipc.cancelNotificationAsSpace(tag, id, handle);
        }
    }

    @Override
    public PendingIntent getActivitiesPendingIntent(int id, Intent[] intents, int mode, Bundle options, UserHandle handle) {
        synchronized (this) {
            try {
                return getService().getActivitiesAsCurrentUser(id, intents, mode, options, handle);
            } catch(RemoteException re) {
                Log.e(TAG, "getActivitiesAsCurrentUser - error communicating with SpacesManagerService");
            } finally {
                // Only unbind a successfully bound connection
                unbindConnection();
            }
        }

        return null;
    }

    @Override
    public SpaceInfo createSpace(SpaceDescriptor descriptor) {
        return ipc.createSpace(descriptor);
    }

    @Override
    public boolean isSpacePasswordRecoveryEnabled(UserHandle handle) {
        return ipc.isSpacePasswordRecoveryEnabled(handle.getIdentifier());
    }

    @Override
    public void installApp(Uri uri, UserHandle handle) {
        ipc.installApp(uri, handle);
    }

    @Override
    public boolean hasSystemFeature(String feature) {
        boolean installed;

        try {
            // Asks the platform service first. On UnsupportedOperationException or
            // NullPointerException it falls back to the local PackageManager. A dynamic proxy
            // throws NullPointerException when a method with a primitive return gets null from its
            // handler.
            installed = ipc.hasSystemFeature(feature);
        } catch (UnsupportedOperationException | NullPointerException ex) {
            installed = mContext.getPackageManager().hasSystemFeature(feature);
        }

        return installed;
    }

    @Override
    public void setCameraMode(UserHandle userHandle, int mode) {
        ipc.setCameraMode(userHandle, mode);
    }

    @Override
    public int getCameraMode(UserHandle userHandle) {
        return ipc.getCameraMode(userHandle);
    }

    // ##### OS-specific APIs

    /**
     * Force or override the secure space client connection.
     *
     * @param port
     *      The port to connect to.
     * @param mailboxes
     *      Additional connection parameters.
     */
    public void forceSscmConnection(int port, String[] mailboxes) {
        ipc.forceSscmConnection(port, mailboxes);
    }

    @Override
    public List<SpaceInfo> getSpacesFiltered(boolean includeHidden) {

        List<SpaceInfo> spaces;

        try {
            // Older builds reject the filtered call with UnsupportedOperationException. The
            // fallback getSpaces takes no filter, so includeHidden cannot be honored there and
            // only a warning is logged. A null from either path is returned as is.
            spaces = ipc.getSpaces(includeHidden);
        } catch (UnsupportedOperationException uoe) {
            // Legacy compatibility
            if (includeHidden) {
                Log.w(TAG, "unable to get hidden spaces on older builds.");
            }

            spaces = getSpaces();
        }

        return spaces;
    }

    @Override
    public boolean isFingerprintSwitchOn() {
        return ipc.isFingerprintSwitchOn();
    }

    @Override
    public boolean setFingerprintSwitchMode(boolean enabled) {
        return ipc.setFingerprintSwitchMode(enabled);
    }

    @Override
    public void stopSpace(UserHandle handle) {
        ipc.stopSpace(handle);
    }

    @Override
    public int setNotificationStackSpace(UserHandle handle) {
        return ipc.setNotificationStackSpace(handle);
    }

    @Override
    public UserHandle getNotificationStackCurrentSpace() {
        return ipc.getNotificationStackCurrentSpace();
    }

    @Override
    public boolean switchToSpace(UserHandle handle) {

        // Stays true unless a space lookup fails. The results of the switch attempts below are not
        // checked, and an exception leaves it as last set.
        boolean spaceReady = true;
        // Each call in this method binds and unbinds separately, so state may change between
        // lookups. If getCurrentUser fails, getSpaceInfo(null) returns null and info is null.
        SpaceInfo info = getSpaceInfo(getCurrentUser());

        // The target is already the current space, so only its home screen is brought up.
        if (info != null && info.spaceId == UserHandleUtils.getUserId(handle)) {

            launchHome(mContext, info.getUserHandle());

        } else {

            try {
                SpaceInfo handleSpace = getSpaceInfo(handle);
                if (handleSpace == null) {
                    spaceReady = false;
                    Log.e(TAG, "Could not get the space, handle = " + handle);
                } else {

                    if (info != null) {
                        // If either space is visible, or the target is hidden and isSpaceRunning
                        // reports false, switchUser runs with the current space as the place to
                        // start the external switch service. Otherwise switchSpace asks the
                        // service to switch directly.
                        if (handleSpace.isVisible() || info.isVisible()) {

                            // Start MI hidden switch service if we have a target
                            switchUser(handle, info.getUserHandle());


                        } else if (isSpaceRunning(handle) || !handleSpace.isHidden()) {

                            switchSpace(handle);

                        } else {

                            // Start MI hidden switch service if we have a target
                            switchUser(handle, info.getUserHandle());
                        }
                    } else {
                        // There is no current space to act from, so no switch is attempted.
                        spaceReady = false;
                    }
                }

            } catch (Exception e) {

                Log.e(TAG, "Error trying to switch, may have been null.", e);


            }
        }

        return spaceReady;
    }

    private void launchHome(Context context, UserHandle handle) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the start does not come from an activity
        // context. The result code is ignored.
        Intent start = new Intent(Intent.ACTION_MAIN);
        start.addCategory(Intent.CATEGORY_HOME);
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivityAsUser(start, null, UserHandleUtils.getUserId(handle));
    }

    /**
     * source is the space to switch to and is passed as the extra's target user id. target is the
     * space in which the external switch service is started. Returns true once the start is
     * requested, without waiting for the switch.
     */
    private boolean switchUser(UserHandle source, UserHandle target) {
        boolean success;

        KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        PackageManager pm = mContext.getPackageManager();

        try {
            Intent hidden = new Intent();
            hidden.setClassName("com.miui.securitycore", "com.miui.securityspace.service.SwitchUserService");
            hidden.putExtra("params_target_user_id", UserHandleUtils.getUserId(source));

            // The explicit intent is used only when a service resolves for it. Otherwise, and on
            // any exception, the switch falls back to switchSpace(source).
            if (pm.queryIntentServices(hidden, 0).size() > 0) {

                // Send a request to the space switch service provided by Miui
                if (target != null && !keyguardManager.inKeyguardRestrictedInputMode()) {
                    startServiceInSpace(hidden, target);
                    success = true;
                } else {
                    success = false;
                    Log.e(TAG, "Didn't start the service as handle is null");
                }

            } else {
                success = switchSpace(source);
            }
        } catch (Exception e) {
            success = switchSpace(source);
        }

        return success;
    }

    public static String getSystemProperty(String property) {
        return SystemProperties.get(property);
    }

    /**
     * Simple Connection class to wait for connection to finish
     */
    private class ServiceWaiter implements ServiceConnection {

        /**
         * Each getService call creates a fresh waiter, so normally one binder is queued. Because
         * of the capacity check in onServiceConnected, put never waits and the bind thread is
         * never blocked; connect events beyond the bound of 5 are dropped.
         */
        private BlockingQueue<ISpacesManager> queue = new LinkedBlockingQueue<>(5);

        public ServiceWaiter() {
        }

        public ISpacesManager takeConnection() throws RemoteException {
            try {
                ISpacesManager service = queue.poll(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (service == null) {
                    throw new TimeoutException("no connection within " + CONNECTION_TIMEOUT_SECONDS + " s");
                }
                return service;
            } catch (Exception e) {
                String msgText = e instanceof InterruptedException ? "waitConnection - interrupted." : "waitConnection - encountered exception.";
                Log.e(TAG, msgText, e);
                throw new RemoteException(msgText);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                if (queue.remainingCapacity() > 0) {
                    queue.put(ISpacesManager.Stub.asInterface(binder));
                } else {
                    Log.w(TAG, "onServiceConnected - queue is full. Discarding service connect event");
                }
            } catch(InterruptedException ie) {
                Log.e(TAG, "onServiceConnected - failed to add connection to queue.", ie);
            }
        }

        /**
         * Disconnects are not tracked, since each waiter serves one call and is unbound right
         * after it.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /*
     * URIs and keys of the spaces content provider, with helpers to read and write keys.
     */
    public static class SpacesProvider {

        /** A URI to access SSMS data for one or more spaces. */
        public static final Uri SPACES_URI =
                Uri.parse("content://com.lorvadex.android.ssm.service.provider/spaces");

        public static final Uri NEXT_BADGE_COLOR_URI =
                Uri.parse("content://com.lorvadex.android.ssm.service.provider/spaces/next_badge_color");

        public static final String[] KEYS = new String[] {
                "provisioned",
                "ssms_server_url",
                "sscm_host",
                "ssms_registration_id",
                "sscm_mailbox_id",
                "ssms_password_recovery_provider",
                "ssms_password_recovery_info",
                "ssms_provision_url",
                "badge_color"};

        /**
         * Updates/sets a provider key for a space.
         *
         * @param cr
         *         {@link ContentResolver} to use for accessing the provider.
         * @param key
         *         The key to set in the provider.
         * @param value
         *         The value to store.
         * @param spaceId
         *         The space for which to set the key.
         * @return true if the update succeeded, false otherwise.
         */
        public static boolean updateSpaceKey(ContentResolver cr, String key, String value, int spaceId) {
            boolean success = true;
            ContentValues cv = new ContentValues(1);
            cv.put(key, value);

            // Updates only an existing row. A space with no row is not created, and the method
            // returns false. spaceId is an int, so the selection reads, for example, "_id = 12".
            if (0 >= cr.update(SPACES_URI, cv, "_id = " + spaceId, null)) {
                Log.w(SpacesManager.TAG, "Can't set key " + key + " in " + SPACES_URI);
                success = false;
            }

            return success;
        }

        /**
         * Reads from the SpacesProvider database the value of a particular key
         * for a particular space.
         *
         * @param cr
         *         {@link ContentResolver} to use for accessing the provider.
         * @param key
         *         The key to read from the provider.
         * @param defaultValue
         *         A default value to return if the key does not exist.
         * @param spaceId
         *         The space for which to read the supplied key.
         * @return The value for the key supplied as argument.
         */
        public static String readSpaceKey(ContentResolver cr, String key, String defaultValue, int spaceId) {
            String value = defaultValue;

            // Only the first matching row is read, at column 0, since the projection holds just
            // the key. A null cursor or no matching row leaves defaultValue.
            Cursor cursor = cr.query(SPACES_URI, new String[] {key}, "_id= ?", new String[] {String.valueOf(spaceId)}, null);
            if (null == cursor) {
                Log.w(SpacesManager.TAG, "Can't get key " + key + " from " + SPACES_URI);
            } else {
                if (cursor.moveToNext()) {
                    value = cursor.getString(0);
                }

                cursor.close();
            }

            return value;
        }
    }
}
