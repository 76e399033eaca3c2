package com.velnoria.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.VpnService;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Starts monitoring, first asking for VPN consent if the system requires it.
 */
class StartClickListener implements OnClickListener {

	final AppListFragment fragment;
	
	StartClickListener(AppListFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		// The flags are written before the consent dialog, so "runVelnoria" is already true even if
		// the user declines.
		SharedPreferences prefe = fragment
				.getActivity()
				.getSharedPreferences("com.velnoria_preferences",
						Context.MODE_MULTI_PROCESS);
		Editor editor = prefe.edit();
		editor.putBoolean("runVelnoria", true);
		editor.putBoolean("isClickStart", true);
		editor.commit();
		
		Intent intent = VpnService
				.prepare(fragment.getActivity().getApplicationContext());
		// A non-null intent means consent is needed. The result comes back through the fragment's
		// onActivityResult.
		if (intent != null) {
			fragment.startActivityForResult(intent, 0);
		} else {
			// VPN permission already granted
			fragment.onActivityResult(0, Activity.RESULT_OK, null);
		}
	}

}
