/*
 * Declares the two sides of the settings space list. The view adds, updates, removes and toggles
 * rows for each space, and the presenter loads spaces, starts and stops listening, and passes user
 * actions on.
 */
package com.lorvadex.spaces.settings;

import android.graphics.Bitmap;

import com.lorvadex.android.ssm.SpaceAttributes;
import com.lorvadex.spaces.datasource.impl.SpaceItem;

import java.util.List;

/**
 * Contract for the settings screen. SettingsPresenter implements SpaceListPresenter and drives a
 * SpaceListView.
 */
public interface SettingsContract {

   interface SpaceListView {

      void updateSpaces(List<SpaceItem> spaceItems);

      void onSpaceSwitched(int spaceId);

      void removeSpaceItems(int spaceId);

      void addSpaceItem(SpaceItem space);

      void addPrimarySpaceItem(SpaceItem item);

      /**
       * SettingsPresenter calls this when the data source reports that a space has started, and
       * calls disableStopSpace when it reports that a space has stopped.
       */
      void enableStopSpace(int spaceId);

      void addDeleteSpaceItem(SpaceItem space);

      void updateDeleteSpaceItem(SpaceItem space);

      /**
       * SettingsPresenter shows this for requestRemoveSpace and removes a space only in
       * removeSpace, so the actual removal has to come through removeSpace.
       */
      void confirmRemoveSpace(SpaceItem space);

      void addPasswordRecoveryItem(SpaceItem space);

      void updatePasswordRecoveryItem(SpaceItem space);

      void addStopSpaceItem(SpaceItem space);

      void updateStopSpaceItem(SpaceItem space);

      void disableStopSpace(int spaceId);
   }

   /**
    * The presenter side. In the update methods, addRow decides whether a row is added
    * before it is updated.
    */
   interface SpaceListPresenter {

      void loadSpaces();

      void stopListening();

      void updatePasswordRecovery(SpaceItem space, boolean addRow);

      void switchSpace(int spaceId);

      void requestRemoveSpace(SpaceItem space);

      void updateStopSpace(SpaceItem space, boolean addRow);

      void showSpace(SpaceItem space);

      /**
       * In SettingsPresenter, spaces are loaded before the receiver is registered.
       */
      void startListening();

      void stopSpace(SpaceItem space);

      void removeSpace(SpaceItem space);

      void updateDeleteSpace(SpaceItem space, boolean addRow);

      /**
       * The icon is returned directly from the data source on the calling thread.
       */
      Bitmap loadSpaceIcon(SpaceAttributes space);
   }
}
