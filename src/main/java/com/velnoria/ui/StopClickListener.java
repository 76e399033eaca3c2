/*
 * Handles the stop button of AppListFragment. It saves "runVelnoria" as false, starts
 * OneTimeUploadService, starts VelnoRiaService with cmd 1, and swaps the buttons back to start.
 */
package com.velnoria.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.view.View;
import android.view.View.OnClickListener;

import com.velnoria.VelnoRiaService;
import com.velnoria.VelnoRiaState;
import com.velnoria.web.OneTimeUploadService;

class StopClickListener implements OnClickListener {

	final AppListFragment fragment;
	
	StopClickListener(AppListFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		SharedPreferences prefe = fragment
				.getActivity()
				.getSharedPreferences("com.velnoria_preferences",
						Context.MODE_MULTI_PROCESS);
		Editor editor = prefe.edit();
		editor.putBoolean("runVelnoria", false);
		// If the commit fails, nothing else happens: no upload, no service command, and the
		// buttons stay as they are.
		if (!editor.commit()) {
			return;
		}
		
		// reset the stage before the one-time upload
		VelnoRiaState.stage = 0;
		Intent informServer = new Intent(fragment.getActivity(), OneTimeUploadService.class);
		fragment.getActivity().startService(informServer);
		
		Intent intent = new Intent(fragment.getActivity(), VelnoRiaService.class);
		// The start path sends cmd 0 to the same service; this path sends cmd 1.
		intent.putExtra("cmd", 1);
		fragment.getActivity().startService(intent);

		fragment.startButton.setVisibility(View.VISIBLE);
		fragment.startButton.setClickable(true);
		fragment.stopButton.setVisibility(View.GONE);
	}
}
