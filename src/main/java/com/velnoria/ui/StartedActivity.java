/*
 * Shows a non-cancelable confirmation dialog when started or re-delivered with cmd extra 3. Any
 * other value, or a missing value (read as -1), shows nothing. The activity sets no content view,
 * and StartedDialogListener handles the OK button. onNewIntent updates the intent first so the
 * check reads the new one.
 */
package com.velnoria.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

/**
 * An activity that shows a dialog once the VPN has been established
 */
public class StartedActivity extends Activity
{
	private void showStartedDialog()
	{
		Intent intent = getIntent();
		int cmd = intent.getIntExtra("cmd", -1);
		if(cmd == 3)
		{
			StartedDialogListener sdl = new StartedDialogListener(this);
			AlertDialog.Builder d_builder = new AlertDialog.Builder(this);
			d_builder.setMessage("VelnoRia VPN has established.\n"
					+ "Please use your phone as usual and meanwhile VelnoRia will measure your apps' " +
							"network performance in the background!");
			d_builder.setNeutralButton("OK", sdl);
			// Because it is not cancelable, the dialog can only be left through the OK button and
			// its listener.
			d_builder.setCancelable(false);
			d_builder.show();
		}
		
	}
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		showStartedDialog();
	}

	@Override protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Without setIntent, showStartedDialog would still read the first intent's cmd.
		setIntent(intent);
		showStartedDialog();
	}
}
