/*
 * Only the dialog's positive button acts: it sets VelnoRiaState.stage to 0 and then starts
 * OneTimeUploadService. Any other button does nothing.
 */
package com.velnoria.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.velnoria.VelnoRiaState;
import com.velnoria.web.OneTimeUploadService;

class SettingsDialogListener implements android.content.DialogInterface.OnClickListener {

	final SettingsActivity activity;
	
	SettingsDialogListener(SettingsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			//Yes button clicked
			VelnoRiaState.stage = 0;
			// The stage is reset before the service starts, the same order StopClickListener uses.
			Intent informServer = new Intent(activity, OneTimeUploadService.class);
			activity.startService(informServer);
			break;
		}
	}

}
