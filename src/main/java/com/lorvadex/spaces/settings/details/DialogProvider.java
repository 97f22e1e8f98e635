package com.lorvadex.spaces.settings.details;

import android.app.Dialog;

/**
 * Creates dialogs that are identified by an id.
 */
interface DialogProvider {

	/**
	 * Create a dialog that can be identified by an id.
	 *
	 * @param dialogId identifier for this dialog
	 * @return the dialog for this id
	 */
	Dialog createDialog(int dialogId);
}
