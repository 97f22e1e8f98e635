package com.lorvadex.android.ssm;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SpacesServiceHelper {

  static {
    // Runs once at class load. A RemoteException from getEnforcedRestrictions would surface here
    // as an ExceptionInInitializerError and leave the class unusable.
    if (getSpacesService() != null) {
      serviceAvailable = true;
      cachedRestrictions = getEnforcedRestrictions();
    } else {
      serviceAvailable = false;
      cachedRestrictions = null;
    }
  }

  /**
   * These fields have no initializers, so the values set by the static block above are kept. An
   * initializer here would run afterwards and overwrite them.
   */
  private static List<String> cachedRestrictions;
  private static boolean serviceAvailable;

  /**
   * Queries the LorvaDex service for all enforced restrictions.
   * Returns null if the service is not available.
   *
   * @return a List of all enforced restrictions
   */
  public static List<String> getEnforcedRestrictions() {
    try {
      final android.os.ILorvaDexService spacesService = getSpacesService();
      if (spacesService != null) {
        return spacesService.getEnforcedRestrictions();
      }

      return null;
    } catch (RemoteException e) {
      // Unlike getUserRestrictions, a failed call is rethrown unchecked instead of being logged.
      throw new RuntimeException(e);
    }
  }

  /**
   * Queries the LorvaDex service for all explicitly set user restrictions.
   *
   * @return a List of all set user restrictions
   */
  public static List<String> getUserRestrictions() {
    try {
      final android.os.ILorvaDexService spacesService = getSpacesService();
      if (spacesService != null) {
        return spacesService.getUserRestrictions();
      }
    } catch (RemoteException e) {
      Log.e("LorvaDexExtensions", "Could not getUserRestrictions due to an error.", e);
    }

    // Falls back to an empty list, not null, when the service is absent or the call failed, so
    // callers can addAll directly.
    return new ArrayList<>();
  }

  /**
   * Attempts to connect to the LorvaDex service.
   * Uses reflection to access android.os.ServiceManager.
   *
   * @return an active connection to the LorvaDex service or null if it is not available
   */
  public static synchronized android.os.ILorvaDexService getSpacesService() {
    IBinder binder = null;

    try {
      // Reflection is needed because ServiceManager is a hidden platform class. Every failure path
      // returns null instead of throwing.
      Class<?> serviceManager = Class.forName("android.os.ServiceManager");
      Method getService = serviceManager.getMethod("getService", String.class);
      binder = (IBinder) getService.invoke(null, "lorvadex");
    } catch (ClassNotFoundException e) {
      Log.e("LorvaDexExtensions", "Could not find " + "android.os.ServiceManager", e);
      return null;
    } catch (NoSuchMethodException e) {
      Log.e("LorvaDexExtensions", "Could not find " + "getService" + " method in ServiceManager", e);
      return null;
    } catch (IllegalAccessException e) {
      Log.e("LorvaDexExtensions", "Could not access " + "getService" + " method in ServiceManager", e);
      return null;
    } catch (IllegalArgumentException e) {
      Log.e("LorvaDexExtensions", "Invalid method signature for " + "getService" + " method in ServiceManager", e);
      return null;
    } catch (InvocationTargetException e) {
      Log.e("LorvaDexExtensions", "Could not invoke " + "getService" + " method in ServiceManager", e);
      return null;
    }

    android.os.ILorvaDexService service = android.os.ILorvaDexService.Stub.asInterface(binder);

    if (service == null)
      Log.i("LorvaDexExtensions", "Unable to find LorvaDex service.");

    return service;
  }
}
