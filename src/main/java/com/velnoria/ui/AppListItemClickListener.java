/*
 * Opens a detail screen for the tapped package row and passes its name under "pkgname". The name
 * "DNS" opens DNSActivity, and any other name opens EachPkgActivity.
 */
package com.velnoria.ui;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.velnoria.database.VelnoRiaDbHelper;

class AppListItemClickListener implements OnItemClickListener {
	
	final AppListFragment fragment;
	private final VelnoRiaDbHelper database;

	AppListItemClickListener(AppListFragment fragment, VelnoRiaDbHelper database){
		this.fragment = fragment;
		this.database = database;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// The list has a cursor adapter, so the item is the list's cursor moved to the tapped row,
		// which getPackageName then reads.
		Cursor rawStats = (Cursor) fragment.appList.getItemAtPosition(position);
		String pkgName = database.getPackageName(rawStats);

		if (pkgName.equals("DNS")) {
			Intent startRawActivity = new Intent(fragment.getActivity(),
					DNSActivity.class);
			startRawActivity.putExtra("pkgname", pkgName);
			fragment.startActivity(startRawActivity);
		} else {
			Intent startRawActivity = new Intent(fragment.getActivity(),
					EachPkgActivity.class);
			startRawActivity.putExtra("pkgname", pkgName);
			fragment.startActivity(startRawActivity);
		}

	}

}
