package com.lorvadex.spaces.settings.details.telephony;

import android.content.Context;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.SpacesFactory;

import java.util.HashMap;

/**
 * Manages APN preferences.
 */
class ApnPrefsManager {

  /**
   * Created on the first getInstance call and kept for the life of the process, since the field is
   * static.
   */
  private static final String TAG = "APNPrefsManager";

  private static ApnPrefsManager instance;

  private SpaceManager manager;

  /**
   * Map of the fields of one APN, keyed by the apn_key_* names.
   */
  @SuppressWarnings("serial")
  class ApnEntry extends HashMap<String, Object> {

    /**
     * Every key listed below must be present in this entry, since each get() result is
     * dereferenced directly.
     */
    @Override
    public boolean equals(Object another) {
      if (another instanceof ApnEntry) {
        ApnEntry anotherApn = (ApnEntry)another;
        // Sizes must match, but apn_key_from_policy is not compared by value, so two loaded
        // entries that differ only there are equal.
        return this == anotherApn || (size() == anotherApn.size()
            && get("apn_key_enabled").equals(anotherApn.get("apn_key_enabled"))
            && get("apn_key_uid").equals(anotherApn.get("apn_key_uid"))
            && get("apn_key_name").equals(anotherApn.get("apn_key_name"))
            && get("apn_key_apn").equals(anotherApn.get("apn_key_apn"))
            && get("apn_key_server").equals(anotherApn.get("apn_key_server"))
            && get("apn_key_username").equals(anotherApn.get("apn_key_username"))
            && get("apn_key_password").equals(anotherApn.get("apn_key_password"))
            && get("apn_key_type").equals(anotherApn.get("apn_key_type"))
            && get("apn_key_mcc").equals(anotherApn.get("apn_key_mcc"))
            && get("apn_key_mnc").equals(anotherApn.get("apn_key_mnc"))
            && get("apn_key_proxy").equals(anotherApn.get("apn_key_proxy"))
            && get("apn_key_port").equals(anotherApn.get("apn_key_port"))
            && get("apn_key_auth_type").equals(anotherApn.get("apn_key_auth_type"))
            && get("apn_key_protocol").equals(anotherApn.get("apn_key_protocol"))
            && get("apn_key_mms_proxy").equals(anotherApn.get("apn_key_mms_proxy"))
            && get("apn_key_mms_port").equals(anotherApn.get("apn_key_mms_port"))
            && get("apn_key_mmsc").equals(anotherApn.get("apn_key_mmsc"))
            && get("apn_key_carrier_enabled").equals(
                                                  anotherApn.get("apn_key_carrier_enabled"))
            && get("apn_key_roaming_protocol").equals(
                                                  anotherApn.get("apn_key_roaming_protocol"))
            && get("apn_key_bearer").equals(anotherApn.get("apn_key_bearer"))
            && get("apn_key_mvno_type").equals(anotherApn.get("apn_key_mvno_type"))
            && get("apn_key_mvno_value").equals(anotherApn.get("apn_key_mvno_value")));
      }
      return false;
    }
  }

  // private constructor as it is only to create instance from here
  private ApnPrefsManager(Context appContext) {
    manager = SpacesFactory.getSpaceManager(appContext);
  }

  /**
   * Returns the shared instance of the APN preferences manager.
   * @param context Used to access the settings.
   */
  static ApnPrefsManager getInstance(Context context) {
    if (instance == null) {
      // The application context is kept so the shared instance never holds on to the caller's own
      // context.
      instance = new ApnPrefsManager(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Inserts given apn into the database.
   * @param apn The APN to insert.
   * @return New APN UId
   */
  private long insertApn(ApnEntry apn) {
    long newId;
    Bundle apnBundle = new Bundle();
    // An entry without apn_key_uid sends no id; entries from apnFromBundle always carry one, -1
    // when the source bundle had none.
    Long id = (Long) apn.get("apn_key_uid");
    if (id != null) {
      apnBundle.putLong("id", id);
    }
    apnBundle.putString("name", (String) apn.get("apn_key_name"));
    apnBundle.putString("apn", (String) apn.get("apn_key_apn"));
    apnBundle.putString("server", (String) apn.get("apn_key_server"));
    apnBundle.putString("user", (String) apn.get("apn_key_username"));
    apnBundle.putString("password", (String) apn.get("apn_key_password"));
    // Port, mcc, mnc, mms port and bearer must be non-null Integers; they are sent as decimal
    // strings, e.g. 310 becomes "310".
    apnBundle.putString("port",
                        Integer.toString((Integer)apn.get("apn_key_port")));
    apnBundle.putString("proxy", (String)apn.get("apn_key_proxy"));
    apnBundle.putString("apnType", (String)apn.get("apn_key_type"));
    apnBundle.putString("mcc",
                        Integer.toString((Integer)apn.get("apn_key_mcc")));
    apnBundle.putString("mnc",
                        Integer.toString((Integer)apn.get("apn_key_mnc")));
    apnBundle.putString("authType", (String)apn.get("apn_key_auth_type"));
    apnBundle.putString("protocol", (String)apn.get("apn_key_protocol"));
    apnBundle.putString("mmsProxy", (String)apn.get("apn_key_mms_proxy"));
    apnBundle.putString("mmsPort",
                        Integer.toString((Integer)apn.get("apn_key_mms_port")));
    apnBundle.putString("mmsc", (String)apn.get("apn_key_mmsc"));
    // apn_key_carrier_enabled must be a non-null Boolean, or unboxing throws.
    apnBundle.putBoolean("apnEnable",
                         (Boolean)apn.get("apn_key_carrier_enabled"));
    apnBundle.putString("apnRoamingProtocol",
                        (String)apn.get("apn_key_roaming_protocol"));
    apnBundle.putString("bearer",
                        Integer.toString((Integer)apn.get("apn_key_bearer")));
    apnBundle.putString("mvnoType", (String)apn.get("apn_key_mvno_type"));
    apnBundle.putString("mvnoValue",
                        (String)apn.get("apn_key_mvno_value"));
    // Command 0 adds the APN
    newId = manager.configAPN(UserHandleUtils.getCurrentUserHandle(), apnBundle, 0);

    // Adding an APN unhides the private-APN-only package; deleteApn uninstalls it again, so the
    // two always run as a pair.
    setPrivateApnOnly(true);
    return newId;
  }

  /**
   * Deletes the APN with the given id from the content provider.
   * @param apnUid The APN's ID in the content provider.
   */
  private void deleteApn(long apnUid) {
    Bundle apnBundle = new Bundle();
    apnBundle.putLong("id", apnUid);
    // Command 3 deletes the APN
    manager.configAPN(UserHandleUtils.getCurrentUserHandle(), apnBundle, 3);
    setPrivateApnOnly(false);
  }

  /**
   * true unhides the package for the current user, false uninstalls it for that user.
   */
  private void setPrivateApnOnly(boolean doAdd) {
    UserHandle userHandle = UserHandleUtils.getCurrentUserHandle();
    if (doAdd) {
      manager.addSpaceRestriction("ss_ensure_private_apn_only", userHandle);
    } else {
      manager.clearSpaceRestriction("ss_ensure_private_apn_only", userHandle);
    }
  }

  /**
   * Adds the given APN entry to the content provider.
   * @param apnEntry The APN to add.
   */
  private void addApn(ApnEntry apnEntry) {
    // A missing or empty name sends nothing and leaves apn_key_uid unchanged.
    String name = (String)apnEntry.get("apn_key_name");
    if (TextUtils.isEmpty(name)) {
      Log.i(TAG, "Cannot add APN entry with blank name.");
      return;
    }
    long apnUid = insertApn(apnEntry);
    // Keeps the id returned by command 0 so later edits and removals refer to the same APN.
    apnEntry.put("apn_key_uid", apnUid);
  }

  /**
   * Builds an APN entry from the values in the given bundle.
   * @param bundle The bundle to parse for the parameters.
   * @return ApnEntry with the APN entry contents.
   */
  private ApnEntry apnFromBundle(Bundle bundle) {
    ApnEntry apnEntry = createApn();
    // A missing id becomes -1; fromPolicy and apnEnable default to true.
    long uid = bundle.getLong("id", -1);
    boolean fromPolicy = bundle.getBoolean("fromPolicy", true);
    String apnName = bundle.getString("name", "");
    String apn = bundle.getString("apn", "");
    String apnServer = bundle.getString("server", "");
    String apnUser = bundle.getString("user", "");
    String apnPass = bundle.getString("password", "");
    String apnType = bundle.getString("apnType", "");
    String apnMcc = bundle.getString("mcc", "");
    String apnMnc = bundle.getString("mnc", "");
    String apnProxy = bundle.getString("proxy", "");
    String apnPort = bundle.getString("port", "");
    String apnAuth = bundle.getString("authType", "");
    String apnProtocol = bundle.getString("protocol", "");
    String apnMmsProxy = bundle.getString("mmsProxy", "");
    String apnMmsPort = bundle.getString("mmsPort", "");
    String apnMmsc = bundle.getString("mmsc", "");
    boolean apnEnable = bundle.getBoolean("apnEnable", true);
    String apnRoamingProtocol = bundle.getString("apnRoamingProtocol", "");
    String apnBearer = bundle.getString("bearer", "");
    String apnMvnoType = bundle.getString("mvnoType", "");
    String apnMvnoValue = bundle.getString("mvnoValue", "");
    // apn_key_from_policy is only set here, so entries from createApn lack it until it is put.
    apnEntry.put("apn_key_uid", uid);
    apnEntry.put("apn_key_from_policy", fromPolicy);
    // A stored APN is in use; the editor's switch for this is always on.
    apnEntry.put("apn_key_enabled", true);
    apnEntry.put("apn_key_name", apnName);
    apnEntry.put("apn_key_apn", apn);
    apnEntry.put("apn_key_server", apnServer);
    apnEntry.put("apn_key_username", apnUser);
    apnEntry.put("apn_key_password", apnPass);
    apnEntry.put("apn_key_type", apnType);
    // Numeric fields map empty text to 0, e.g. "" to 0 and "310" to 310; non-numeric text throws
    // NumberFormatException.
    apnEntry.put("apn_key_mcc", TextUtils.isEmpty(apnMcc) ? 0 : Integer.parseInt(apnMcc));
    apnEntry.put("apn_key_mnc", TextUtils.isEmpty(apnMnc) ? 0 : Integer.parseInt(apnMnc));
    apnEntry.put("apn_key_proxy", apnProxy);
    apnEntry.put("apn_key_port", TextUtils.isEmpty(apnPort) ? 0 : Integer.parseInt(apnPort));
    apnEntry.put("apn_key_auth_type", apnAuth);
    apnEntry.put("apn_key_protocol", apnProtocol);
    apnEntry.put("apn_key_mms_proxy", apnMmsProxy);
    apnEntry.put("apn_key_mms_port",
                 TextUtils.isEmpty(apnMmsPort) ? 0 : Integer.parseInt(apnMmsPort));
    apnEntry.put("apn_key_mmsc", apnMmsc);
    apnEntry.put("apn_key_carrier_enabled", apnEnable);
    apnEntry.put("apn_key_roaming_protocol", apnRoamingProtocol);
    apnEntry.put("apn_key_bearer",
                 TextUtils.isEmpty(apnBearer) ? 0 : Integer.parseInt(apnBearer));
    apnEntry.put("apn_key_mvno_type", apnMvnoType);
    apnEntry.put("apn_key_mvno_value", apnMvnoValue);
    return apnEntry;
  }

  long getApnUid(ApnEntry apnEntry) {
    if ( apnEntry != null) {
      // A non-null entry must hold apn_key_uid, or unboxing throws; null gives -1, the same value
      // as a bundle without an id.
      return (long) apnEntry.get("apn_key_uid");
    } else {
      return -1;
    }
  }

  boolean isFromPolicy(ApnEntry apnEntry) {
    if (apnEntry != null) {
      // A non-null entry must hold apn_key_from_policy; null gives false.
      return (boolean) apnEntry.get("apn_key_from_policy");
    } else {
      return false;
    }
  }

  /**
   * Loads the APN of the current user's space.
   * @return The APN entry, or null if there is none.
   */
  ApnEntry loadApn() {
    // Get APN from SPACES
    Bundle apnBundle = manager.getAPNConfig(UserHandleUtils.getCurrentUserHandle());
    // No extras for the current user's space means no APN, so null is returned.
    if (apnBundle != null) {
      return apnFromBundle(apnBundle);
    }
    return null;
  }

  /**
   * Edits APN entry with the given Id.
   * @param apnEntry The ApnEntry to edit.
   */
  void editApn(ApnEntry apnEntry) {
    if (apnEntry == null) {
      Log.i(TAG, "Cannot edit APN entry with invalid APN information.");
      return;
    }
    // Edits reuse the add path, command 0, with the entry's existing id sent in the bundle.
    addApn(apnEntry);
  }

  /**
   * Removes the given APN entry from the content provider.
   * @param apnUid APN entry with APN ID.
   */
  void removeApn(long apnUid) {
    // Only 0 is skipped; any other id, including -1 from apnFromBundle, is sent with command 3.
    if (apnUid != 0) {
      deleteApn(apnUid);
    }
  }

  /**
   * Creates a new, empty APN entry.
   * @return A new APN entry.
   */
  ApnEntry createApn() {
    // The entry has no keys, so equals, getApnUid, isFromPolicy and insertApn need fields put
    // first.
    return new ApnEntry();
  }
}
