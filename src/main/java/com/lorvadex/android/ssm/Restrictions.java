package com.lorvadex.android.ssm;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * A facility to determine restrictions available for the current Android version.
 */
public final class Restrictions {

  /**
   * Get a List of all currently available enforced and user restrictions.
   * This explicitly also includes space restrictions.
   * 
   * @return a List of all available restrictions
   */
  public static final List<String> getAllRestrictions() {
    // The order is base, then user, then space restrictions. Nothing is deduplicated, so a name
    // can appear more than once. The user part queries the service on every call.
    List<String> restrictions = new ArrayList<String>();
    restrictions.addAll(getBaseRestrictions());
    // getUserRestrictions falls back to an empty list when the service is missing or fails, so
    // addAll receives a list in those cases.
    restrictions.addAll(getUserRestrictionList());
    restrictions.addAll(getSpaceRestrictions());
    return restrictions;
  }

  /**
   * Get a List of all currently available enforced restrictions.
   * This does not include space restrictions.
   * 
   * @return a List of all available base restrictions
   */
  public static final List<String> getBaseRestrictions() {
    final List<String> restrictions = new ArrayList<String>();

    restrictions.add("no_modify_accounts");
    restrictions.add("no_config_wifi");
    restrictions.add("no_set_wallpaper");
    restrictions.add("no_install_apps");
    restrictions.add("no_uninstall_apps");
    restrictions.add("no_share_location");
    restrictions.add("no_install_unknown_sources");
    restrictions.add("no_config_bluetooth");
    restrictions.add("no_usb_file_transfer");
    restrictions.add("no_config_credentials");
    restrictions.add("no_remove_user");
    restrictions.add("no_debugging_features");
    restrictions.add("no_config_vpn");
    restrictions.add("no_config_tethering");
    restrictions.add("no_factory_reset");
    restrictions.add("no_add_user");
    restrictions.add("ensure_verify_apps");
    restrictions.add("no_config_cell_broadcasts");
    restrictions.add("no_config_mobile_networks");
    restrictions.add("no_control_apps");
    restrictions.add("no_physical_media");
    restrictions.add("no_unmute_microphone");
    restrictions.add("no_adjust_volume");
    restrictions.add("no_outgoing_calls");
    restrictions.add("no_sms");
    restrictions.add("no_create_windows");
    restrictions.add("no_cross_profile_copy_paste");
    restrictions.add("no_outgoing_beam");

    return restrictions;
  }

  /**
   * Get a List of all explicitly set user restrictions.
   * 
   * @return a List of all currently set user restrictions
   */
  public static final List<String> getUserRestrictionList() {
    return SpacesServiceHelper.getUserRestrictions();
  }

  /**
   * Get a List of all currently available restrictions that affect Spaces explicitly.
   * 
   * @return a List of all available space restrictions
   */
  public static final List<String> getSpaceRestrictions() {
    final List<String> restrictions = new ArrayList<String>();

    restrictions.add("ss_ensure_allow_delete_user_data");
    restrictions.add("ss_no_space_notifications");
    restrictions.add("ss_no_space_sharing");
    restrictions.add("ss_no_space_sharing_receive");
    restrictions.add("ss_no_space_sharing_send");
    restrictions.add("ss_ensure_sync_contacts");
    restrictions.add("ss_ensure_stop_space_on_exit");
    restrictions.add("ss_no_space_access");
    restrictions.add("ss_ensure_lock_other_spaces_on_enter");
    restrictions.add("ss_disallow_space_debug");
    restrictions.add("ss_disallow_adb");
    restrictions.add("ss_no_nfc");
    restrictions.add("ss_disallow_add_space");
    restrictions.add("ss_disallow_bluetooth");
    restrictions.add("ss_space_no_delete");
    restrictions.add("ss_disallow_name_change");
    restrictions.add("ss_disallow_icon_change");
    restrictions.add("ss_no_system_debug");

    // These two are offered only from API level 22, and only when lacksSpaceFlag is false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && !SpacesManager.lacksSpaceFlag()) {
      restrictions.add("ss_ensure_mobile_only");
      restrictions.add("ss_ensure_private_apn_only");
    }

    // Depends only on lacksSpaceFlag, not on the API level.
    if (!SpacesManager.lacksSpaceFlag()) {
      restrictions.add("ss_ensure_space_auto_clean");
      restrictions.add("ss_ensure_exclusive_network_access");
    }

    // Both are wrapper restrictions that expandRestriction replaces with their sub-restrictions.
    restrictions.add("ss_no_app_management");
    restrictions.add("ss_no_space_sharing");

    return restrictions;
  }

  /**
   * Check if the specified restriction is an "ensure" restriction.
   * 
   * @param restriction Restriction to check
   * 
   * @return true if the restriction starts with an "ensure" prefix, false otherwise
   */
  public static final boolean isEnsureRestriction(String restriction) {
    // Prefix test only: "ensure_verify_apps" and "ss_ensure_sync_contacts" match, "no_sms" does
    // not. A null argument throws NullPointerException.
    return restriction.startsWith("ensure") || restriction.startsWith("ss_ensure");
  }

  /**
   * Expand a restriction into its "sub-restrictions".
   * This is used for restrictions that are simply wrappers for multiple other restrictions.
   *
   * @param restriction the restriction to expand
   * @return a list of expanded sub-restrictions, or a one-element array containing the passed-in restrictions if no wrapper applies
   */
  public static final String[] expandRestriction(String restriction) {
    // Expansion is a single level; the returned names are not expanded again. Each call returns a
    // new array, so callers may modify it.
    if (restriction.equals("ss_no_app_management")) {
      return new String[] {"no_uninstall_apps"};
    } else if (restriction.equals("ss_no_space_sharing")) {
      return new String[] {"ss_no_space_sharing_receive", "ss_no_space_sharing_send"};
    } else if (restriction.equals("ss_disallow_space_debug")) {
      return new String[] {"ss_disallow_adb", "no_debugging_features"};
    }
    // Any name not listed above, including a misspelled one, comes back unchanged as a one-element
    // array.
    return new String[] {restriction};
  }
}
