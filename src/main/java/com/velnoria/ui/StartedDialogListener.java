/*
 * Any button of the dialog clears the "isClickStart" flag in the shared preferences file and
 * closes StartedActivity.
 */
package com.velnoria.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

class StartedDialogListener implements android.content.DialogInterface.OnClickListener {

	final StartedActivity activity;
	
	StartedDialogListener(StartedActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// This is the same preferences file StartClickListener writes, so the flag set at start is
		// the one cleared here.
		SharedPreferences prefe = activity.getSharedPreferences("com.velnoria_preferences",
								Context.MODE_MULTI_PROCESS);
		Editor editor = prefe.edit();
		editor.putBoolean("isClickStart", false);
		editor.commit();
		activity.finish();
	}

}
