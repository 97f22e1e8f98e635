package com.lorvadex.spaces.settings;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lorvadex.android.ssm.SpaceAttributes;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;

/**
 * Settings row for one space, ordered by getSortKey. While the space has the ss_no_space_access
 * restriction, a progress spinner replaces the icon.
 */
class SpacePreference extends Preference {

   private final SpaceAttributes space;
   private PreferenceViewHolder holder;

   SpacePreference(Context context, SpaceAttributes space) {
      super(context);
      setLayoutResource(R.layout.preference_no_icon_row);
      setWidgetLayoutResource(R.layout.preference_details_widget);
      this.space = space;
   }

   @Override
   public void onBindViewHolder(PreferenceViewHolder holder) {
      this.holder = holder;
      super.onBindViewHolder(holder);

      // The icon views come from the bound holder, so the icon is updated only after binding.
      updateIcon();
   }

   /**
    * Get the sort key for sorting the list according to the following preferences:
    *
    *    1) the current space always has min_int as sort key
    *    2) every other space has a sort key higher than that
    *    3) the spaces are sorted by ascending serial number
    *    4) the space with id -10 sorts at the end of the list;
    *       if no serial number is available, the space id is used
    */
   private int getSortKey() {
      int sortKey;

      if (space.getSpaceId() == UserHandleUtils.getCurrentUserId()) {
         sortKey = Integer.MIN_VALUE;
      } else {
         if(space.getSerialNumber() < 0) {
            if (space.getSpaceId() == -10) {
               return Integer.MAX_VALUE;
            }
            // A negative serial is fetched and stored on the space. If it is still negative, the
            // space id is used, and the lookup repeats on the next call.
            space.setSerialNumber((int) SpacesFactory.getSpaceManager(getContext())
                  .getSerialNumberForUser(space.getUserHandle()));
            if(space.getSerialNumber() < 0) {
               return space.getSpaceId();
            }
         }
         sortKey = space.getSerialNumber();
      }

      return sortKey;
   }

   int getSpaceId() {
      return space.getSpaceId();
   }

   @Override
   public int compareTo(Preference other) {
      if (other instanceof SpacePreference) {
         // Spaces with equal keys compare as equal.
         return Integer.compare(getSortKey(), ((SpacePreference) other).getSortKey());
      }

      // Any other preference type sorts after this space row.
      return -1;
   }

   private void updateIcon() {
      boolean enabled = !space.hasRestriction("ss_no_space_access");

      ImageView icon = (ImageView) holder.findViewById(android.R.id.icon);

      ProgressBar progress = (ProgressBar) holder.findViewById(R.id.icon_progress);

      // If the layout lacks either view, the update is skipped.
      if (icon == null || progress == null) {
         return;
      }

      if (!enabled) {
         icon.setVisibility(View.GONE);
         progress.setVisibility(View.VISIBLE);
      } else {
         icon.setVisibility(View.VISIBLE);
         progress.setVisibility(View.GONE);
      }
   }
}
