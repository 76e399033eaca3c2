/*
 * Saves the DNS choice from ChangeDnsActivity when its save button is pressed and then closes that
 * screen. The listener reads the spinner and both address fields directly from the activity.
 */
package com.velnoria.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

/**
 * Handler to save chosen DNS to SharedPreferences
 */
class DnsSaveListener implements View.OnClickListener
{
	final ChangeDnsActivity activity;
	DnsSaveListener(ChangeDnsActivity act) {activity = act;}
	@Override public void onClick(View v)
	{
		// commit writes synchronously before the toast and finish. The spinner position is stored
		// so both screens can restore and label the provider later.
		SharedPreferences.Editor editor =  activity.getSharedPreferences("com.velnoria_preferences", Context.MODE_MULTI_PROCESS).edit();
		editor.putInt("com.velnoria.dns_provider",activity.providerSpinner.getSelectedItemPosition());
		editor.putString("com.velnoria.dns_1",activity.dns1Input.getText().toString());
		editor.putString("com.velnoria.dns_2",activity.dns2Input.getText().toString());
		editor.commit();
		Toast.makeText(activity, "New DNS will be used when VelnoRia starts next time!", Toast.LENGTH_LONG).show();
		activity.finish();
	}
}
