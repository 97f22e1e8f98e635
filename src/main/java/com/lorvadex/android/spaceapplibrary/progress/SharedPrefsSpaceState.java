/*
 * Keeps the state of a running space creation in SharedPreferences so that it outlives the
 * presenter: the progress, the created user's id and serial number, a creating flag and an
 * individual-invite flag. Each key is written with its own apply() call. Reads fall back to -1 or
 * false when nothing is stored. Space checks ask the SpaceManager from SpaceAppLibrary for
 * restrictions and SpaceInfo. isCurrentUser compares the stored serial with the live one, so
 * setUser must have stored that space first.
 */
package com.lorvadex.android.spaceapplibrary.progress;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.UserHandle;

import com.lorvadex.android.spaceapplibrary.SpaceAppLibrary;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.UserHandleUtils;

import java.util.List;

public class SharedPrefsSpaceState implements SpaceState {

    private Context context;
    private SharedPreferences prefs;
    private SpaceManager spaceManager;

    public SharedPrefsSpaceState(Context context) {
        this.context = context;
        // The default store is the private file "loading_pref"; the second constructor lets the
        // caller supply any SharedPreferences instead.
        prefs = context.getSharedPreferences("loading_pref", Context.MODE_PRIVATE);
        spaceManager = SpaceAppLibrary.getSpaceManager(context);
    }

    public SharedPrefsSpaceState(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
        spaceManager = SpaceAppLibrary.getSpaceManager(context);
    }

    @Override
    public void setProgress(int progress) {
        prefs.edit().putInt("progress_key", progress).apply();
    }

    @Override
    public int getProgress() {
        // Returns -1 until setProgress has run, and callers get that value as it is.
        return prefs.getInt("progress_key", -1);
    }

    @Override
    public void setUser(UserHandle userHandle) {
        if (userHandle == null) {
            // Storing -1 for both keys makes getUser return null and keeps the serial from
            // matching a real space.
            prefs.edit().putInt("userid_key", -1).apply();
            prefs.edit().putInt("user_serial", -1).apply();
        } else {
            prefs.edit().putInt("userid_key", UserHandleUtils.getUserId(userHandle)).apply();
            // The serial is stored next to the id because isCurrentUser compares the serial, not
            // the id.
            prefs.edit().putInt("user_serial", spaceManager.getSpaceInfo(userHandle).serialNumber).apply();
        }
    }

    @Override
    public UserHandle getUser() {
        int userid = prefs.getInt("userid_key", -1);
        if (userid == -1)
            return null;
        return UserHandleUtils.getUserHandle(userid);
    }

    public int getUserId() {
        return prefs.getInt("userid_key", -1);
    }

    @Override
    public void setCreating(boolean isCreating) {
        prefs.edit().putBoolean("space_creating", isCreating).apply();
    }

    @Override
    public boolean isCreating() {
        return prefs.getBoolean("space_creating", false);
    }

    @Override
    public boolean hasSpaceAccess(UserHandle userHandle) {
        List<String> restrictions = spaceManager.getRestrictions(userHandle);

        // A null restriction list counts as no access, just like the presence of
        // "ss_no_space_access".
        return restrictions != null && !restrictions.contains("ss_no_space_access");
    }

    @Override
    public boolean isCurrentUser(UserHandle userHandle) {
        int serial = prefs.getInt("user_serial", -314);
        SpaceInfo info = spaceManager.getSpaceInfo(userHandle);
        // A missing or partial SpaceInfo is never current, even if its serial matches.
        return info != null && !info.partial && info.serialNumber == serial;
    }

    @Override
    public void setIndividualInvite(boolean isIndividualInvite) {
        prefs.edit().putBoolean("individual_invite", isIndividualInvite).apply();
    }

    @Override
    public boolean isIndividualInvite() {
        return prefs.getBoolean("individual_invite", false);
    }
}
