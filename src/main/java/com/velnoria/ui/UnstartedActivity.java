/*
 * Shows a non-cancelable dialog explaining that the VPN could not be set up, but only when the cmd
 * extra is 2. Any other value, or a missing value (read as -1), shows nothing. The activity sets
 * no content view. StopStartClickListener handles OK, and onNewIntent swaps in the new intent
 * before checking again.
 */
package com.velnoria.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

public class UnstartedActivity extends Activity
{
	private void showFailedDialog()
	{
		Intent intent = getIntent();
		int cmd = intent.getIntExtra("cmd", -1);
		if(cmd == 2)
		{
			StopStartClickListener ssl = new StopStartClickListener(this);
			AlertDialog.Builder d_builder = new AlertDialog.Builder(this);
			d_builder.setMessage("VelnoRia VPN cannot be established.\n"
					+ "Please ensure that the network is connected.\n" +
							"If network is ok, maybe your device does not support VPN or there are other VPN " +
				    	"apps running. Please consider to reboot the phone or close other VPN apps. Thanks!");
			d_builder.setNeutralButton("OK", ssl);
			// Because back presses and outside touches cannot dismiss it, the OK listener is the
			// only way out.
			d_builder.setCancelable(false);
			d_builder.show();
		}
		
	}
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		showFailedDialog();
	}

	@Override protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent must come before showFailedDialog, because the method reads the cmd through
		// getIntent.
		setIntent(intent);
		showFailedDialog();
	}
}
