/*
 * Connects the settings space list view to SpacesDataSource. It registers itself as a listener in
 * its constructor and turns the loaded, started, stopped and removed events into view updates.
 * Load, stop and remove requests go to the data source. Switching and removal confirmation go
 * straight to the view. startListening loads spaces and then registers the receiver, and
 * stopListening unregisters it.
 */
package com.lorvadex.spaces.settings;

import android.graphics.Bitmap;

import com.lorvadex.android.ssm.SpaceAttributes;
import com.lorvadex.spaces.datasource.SpacesDataSource;
import com.lorvadex.spaces.datasource.SpacesListener;
import com.lorvadex.spaces.datasource.impl.SpaceItem;
import com.lorvadex.spaces.features.SpaceFeatures;

import java.util.List;

public class SettingsPresenter implements SpacesListener, SettingsContract.SpaceListPresenter {

   private final SettingsContract.SpaceListView view;
   private final SpacesDataSource dataSource;
   private final SpaceFeatures features;

   public SettingsPresenter(SettingsContract.SpaceListView view,
                            SpacesDataSource dataSource,
                            SpaceFeatures features) {
      this.view = view;
      this.dataSource = dataSource;
      this.dataSource.addListener(this);
      this.features = features;
   }

   @Override
   public void onSpacesLoaded(List<SpaceItem> spaceItems) {
      // When spaces are not supported, a loaded list is ignored and the view keeps its rows.
      if (dataSource.isSpacesSupported()) {
         view.updateSpaces(spaceItems);
      }
   }

   @Override
   public Bitmap loadSpaceIcon(SpaceAttributes space) {
      return dataSource.getSpaceIcon(space);
   }

   @Override
   public void switchSpace(int spaceId) {
      view.onSpaceSwitched(spaceId);
   }

   @Override
   public void loadSpaces() {
      dataSource.loadSpaces();
   }

   @Override
   public void showSpace(SpaceItem space) {
      // Space id 0 gets the primary row, and every other id gets a regular space row.
      if (space.space.getSpaceId() == 0) {
         view.addPrimarySpaceItem(space);
      } else {
         view.addSpaceItem(space);
      }
   }

   @Override
   public void stopSpace(SpaceItem space) {
      dataSource.stopSpace(space);
   }

   @Override
   public void updateDeleteSpace(SpaceItem space, boolean addRow) {
      // The delete row is added only when addRow is set but updated on every call.
      if (addRow) {
         view.addDeleteSpaceItem(space);
      }
      view.updateDeleteSpaceItem(space);
   }

   @Override
   public void stopListening() {
      dataSource.unregisterReceiver();
   }

   @Override
   public void startListening() {
      // The load is requested before the receiver is registered, and the results arrive later
      // through onSpacesLoaded.
      loadSpaces();
      dataSource.registerReceiver();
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
   public void updatePasswordRecovery(SpaceItem space, boolean addRow) {
      // Unlike the delete and stop rows, this either adds or updates. With addRow set, only
      // addPasswordRecoveryItem runs.
      if (addRow) {
         view.addPasswordRecoveryItem(space);
      } else {
         view.updatePasswordRecoveryItem(space);
      }
   }

   @Override
   public void removeSpace(SpaceItem space) {
      dataSource.removeSpace(space);
   }

   @Override
   public void updateStopSpace(SpaceItem space, boolean addRow) {
      // The stop row is added only when addRow is set but updated on every call.
      if (addRow) {
         view.addStopSpaceItem(space);
      }

      view.updateStopSpaceItem(space);
   }

   @Override
   public void requestRemoveSpace(SpaceItem space) {
      // A remove request only asks the view to confirm, and the data source is touched only when
      // removeSpace is called.
      view.confirmRemoveSpace(space);
   }
}
