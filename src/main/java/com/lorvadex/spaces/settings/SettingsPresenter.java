package com.lorvadex.spaces.settings;

import android.graphics.Bitmap;

import com.lorvadex.android.ssm.SpaceAttributes;
import com.lorvadex.spaces.datasource.SpacesDataSource;
import com.lorvadex.spaces.datasource.SpacesListener;
import com.lorvadex.spaces.datasource.impl.SpaceItem;
import com.lorvadex.spaces.features.SpaceFeatures;

import java.util.List;

/**
 * Relays space events from SpacesDataSource to the list view, and user actions from the view back
 * to the data source.
 */
public class SettingsPresenter implements SpacesListener, SettingsContract.SpaceListPresenter {

   private final SettingsContract.SpaceListView view;
   private final SpacesDataSource spaceManager;
   private final SpaceFeatures imageLoader;

   public SettingsPresenter(SettingsContract.SpaceListView view,
                            SpacesDataSource spaceManager,
                            SpaceFeatures imageLoader) {
      this.view = view;
      this.spaceManager = spaceManager;
      // The listener is registered during construction, so the data source can deliver events from
      // this point on.
      this.spaceManager.addListener(this);
      this.imageLoader = imageLoader;
   }

   @Override
   public void onSpacesLoaded(List<SpaceItem> spaceItems) {
      // Loaded lists are dropped when spaces are unsupported.
      if (spaceManager.isSpacesSupported()) {
         view.updateSpaces(spaceItems);
      }
   }

   @Override
   public Bitmap loadSpaceIcon(SpaceAttributes space) {
      return spaceManager.getSpaceIcon(space);
   }

   @Override
   public void switchSpace(int spaceId) {
      view.onSpaceSwitched(spaceId);
   }

   @Override
   public void loadSpaces() {
      spaceManager.loadSpaces();
   }

   @Override
   public void onSpaceAdded(SpaceItem space) {
      // Space id 0 gets the primary row; every other id gets a regular row.
      if (space.space.getSpaceId() == 0) {
         view.addPrimarySpaceItem(space);
      } else {
         view.addSpaceItem(space);
      }
   }

   @Override
   public void onSpaceDisabled(SpaceItem space) {
      spaceManager.disableSpace(space);
   }

   @Override
   public void updateDeleteSpace(SpaceItem space, boolean isActiveSpace) {
      // The delete row is added only for the active space but updated for every space.
      if (isActiveSpace) {
         view.addDeleteSpaceItem(space);
      }
      view.updateDeleteSpaceItem(space);
   }

   @Override
   public void stopListening() {
      spaceManager.unregisterReceiver();
   }

   @Override
   public void startListening() {
      // Loads first, then registers the receiver for later changes.
      loadSpaces();
      spaceManager.registerReceiver();
   }

   @Override
   public void onSpaceStopped(int spaceId) {
      view.disableStopSpace(spaceId);
   }

   @Override
   public void onSpaceStarted(int spaceId) {
      view.enableStopSpace(spaceId);
   }

   @Override
   public void onSpaceRemoved(int spaceId) {
      view.removeSpaceItems(spaceId);
   }

   @Override
   public void updatePasswordRecovery(SpaceItem space, boolean isActiveSpace) {
      // Unlike delete and stop, this either adds or updates the row, never both.
      if (isActiveSpace) {
         view.addPasswordRecoveryItem(space);
      } else {
         view.updatePasswordRecoveryItem(space);
      }
   }

   @Override
   public void onSpaceEnabled(SpaceItem space) {
      spaceManager.enableSpace(space);
   }

   @Override
   public void updateStopSpace(SpaceItem space, boolean isActiveSpace) {
      // The stop row is added only for the active space but updated for every space.
      if (isActiveSpace) {
         view.addStopSpaceItem(space);
      }

      view.updateStopSpaceItem(space);
   }

   @Override
   public void requestRemoveSpace(SpaceItem space) {
      view.confirmRemoveSpace(space);
   }
}
