package com.lorvadex.spaces.settings.details;

import android.content.Context;

/**
 * Pairs a details view with the presenter that drives it.
 */
public interface DetailsContract {

	public interface DetailsView {

		/**
		 * Shows the share row.
		 */
		void showShareSpace();

		/**
		 * Enables or disables the space icon row.
		 *
		 * @param enabled if <code>true</code> the view is enabled, disabled if <code>false</code>.
		 */
		void setSpaceIconEnabled(boolean enabled);
	}

	public interface DetailsPresenter {
		/**
		 * Get the provision URL that the share row shows as a QR code.
		 *
		 * @param context used to retrieve the URL
		 * @return the provision URL.
		 */
		String getProvisionUrl(Context context);

		/**
		 * Called when the details page resumes; updates the share and icon rows.
		 */
		void refresh();
	}
}
