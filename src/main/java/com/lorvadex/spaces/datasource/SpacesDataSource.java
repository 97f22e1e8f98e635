package com.lorvadex.spaces.datasource;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.UserHandle;

import com.lorvadex.android.ssm.SpaceAttributes;
import com.lorvadex.spaces.datasource.impl.SpaceItem;
import com.lorvadex.spaces.shortcuts.ShortcutEntry;

import java.util.List;

public interface SpacesDataSource {
    void addListener(SpacesListener listener);

    boolean isCurrentSpaceLocked();

    void loadSpaces();

    List<ShortcutEntry> getShortcuts();

    String getFeaturedUrl();

    String getAllUrl();

    boolean isSingleSpace();

    boolean hasOtherSpaces();

    void removeShortcut(ShortcutEntry shortcut);

    void addShortcut(ShortcutEntry shortcut);

    void removeSpace(UserHandle userHandle);

    void enableSpace(SpaceItem item);

    boolean isSpacesSupported();

    boolean isFirstRun();

    void setFirstRun(boolean firstRun);

    void setHomeIcon();

    int getActiveSpaceId();

    String getHelpUrl();

    String loadProvisionUrl(Context context);

    SpaceAttributes getCurrentSpace();

    Bitmap getSpaceIcon(SpaceAttributes space);

    UserHandle getCurrentUser();

    int getSpaceIndex();

    void disableSpace(SpaceItem remove);

    void registerReceiver();

    void unregisterReceiver();

    boolean isTablet();

    boolean isSpaceActive();

    boolean isIntroShown();

    void setIntroShown();

    interface StringCallback {
        void onResult(String value);
    }

    void loadConfigAsync(String property, StringCallback onResult);
}
