/*
 * Declares what a spaces screen needs: loading the spaces and their shortcuts, switching, stopping
 * and removing spaces, building recommended-content URLs, and reading or writing first-run and
 * intro flags. Loaded space lists and broadcast events reach callers only through SpacesListener
 * objects passed to addListener, so listeners should be added before loadSpaces or
 * registerReceiver. registerReceiver and unregisterReceiver are meant to be called as a pair.
 */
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

    void launchShortcut(ShortcutEntry shortcut);

    void switchToSpace(UserHandle userHandle);

    void removeSpace(SpaceItem item);

    boolean isSpacesSupported();

    boolean isFirstRun();

    void setFirstRun(boolean firstRun);

    void setHomeIcon();

    int getActiveSpaceId();

    String getMoreSpacesTitle();

    String loadProvisionUrl(Context context);

    SpaceAttributes getCurrentSpace();

    Bitmap getSpaceIcon(SpaceAttributes space);

    UserHandle getCurrentUser();

    int getSpaceIndex();

    void stopSpace(SpaceItem item);

    void registerReceiver();

    void unregisterReceiver();

    boolean canAddSpace();

    boolean canAddMoreUsers();

    boolean isIntroShown();

    void setIntroShown();

    interface StringCallback {
        void onResult(String value);
    }

    /**
     * Resolves the text off the calling thread; in the implementation the callback then runs on
     * the main thread.
     */
    void resolveUriAsync(String text, StringCallback callback);
}
