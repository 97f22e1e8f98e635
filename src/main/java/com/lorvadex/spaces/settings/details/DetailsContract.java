package com.lorvadex.spaces.settings.details;

import android.content.Context;

/**
 * Pairs a details view with the presenter that drives it.
 */
public interface DetailsContract {

	public interface DetailsView {

		/**
		 * Shows the details.
		 */
		void showDetails();

		/**
		 * Enables or disables the details view.
		 *
		 * @param enabled if <code>true</code> the view is enabled, disabled if <code>false</code>.
		 */
		void setDetailsEnabled(boolean enabled);
	}

	public interface DetailsPresenter {
		/**
		 * Get the summary for the details.
		 *
		 * @param context used to retrieve the summary
		 * @return the summary for the details.
		 */
		String getSummary(Context context);

		/**
		 * Called when the details are selected.
		 */
		void onDetailsSelected();
	}
}
