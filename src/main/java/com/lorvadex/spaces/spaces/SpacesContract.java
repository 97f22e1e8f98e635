/*
 * Pairs the two roles of the spaces screen: SpacesFragment implements SpacesView and forwards
 * taps, long presses and broadcasts to a Presenter, while SpacesView holds the calls that change
 * what the screen shows.
 */
package com.lorvadex.spaces.spaces;

import com.lorvadex.android.ssm.SpaceAttributes;
import com.lorvadex.spaces.datasource.impl.SpaceItem;
import com.lorvadex.spaces.shortcuts.ShortcutEntry;

import java.util.List;

public interface SpacesContract {
    public interface SpacesView {
        void confirmRemoveSpace(SpaceItem space);
        void showSpaceOptions(SpaceItem space);
        void startSpaceCreation();
        void setShortcutsVisible(boolean visible);
        void openConfigureShortcuts();
        void showNoSpaces();
        /**
         * SpacesFragment treats this string as a space URL to open, not as a message to display.
         */
        void showError(String error);
        void confirmRemoveShortcut(ShortcutEntry shortcut);
        void finishActivity();
        void showSpaces(List<SpaceItem> list);
        void showShortcuts(List<ShortcutEntry> list);
    }

    public interface Presenter {
        void loadSpaces();
        void onSpaceSelected(SpaceAttributes space);
        void removeSpace(SpaceItem space);
        void stopSpace(SpaceItem space);
        void onAddSpace();
        void onSpaceLongPress(SpaceItem space);
        void onDeleteSpace(SpaceItem space);
        void onCreateSpace();
        void refreshSpaces();
        void onShortcutLongPress(ShortcutEntry shortcut);
        void removeShortcut(ShortcutEntry shortcut);
        void launchShortcut(ShortcutEntry shortcut);
        void openSpaceSettings();
        /**
         * When true, SpacesFragment uses DualSpaceMetrics whatever the number of spaces.
         */
        boolean isUnlimited();
    }
}
