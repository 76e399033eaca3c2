/*
 * Opens EachDomainActivity for the tapped row. It passes the row's "detail" value as "domain" and
 * the package name given to this listener as "pkgname".
 */
package com.velnoria.ui;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.velnoria.database.VelnoRiaDbHelper;

class EachPkgItemClickListener implements OnItemClickListener {

	final EachPkgActivity activity;
	private final VelnoRiaDbHelper database;
	private final String pkgName;
	
	EachPkgItemClickListener(EachPkgActivity activity, VelnoRiaDbHelper database, String pkgName){
		this.activity = activity;
		this.database = database;
		// The package name comes from the constructor, not the row, so every row of one list opens
		// with the same package.
		this.pkgName = pkgName;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long rowid) {
		Cursor rawStats = (Cursor) activity.listView.getItemAtPosition(position);
		String domain = database.getDetail(rawStats);

		Intent startRawActivity = new Intent(
				activity.getApplicationContext(), EachDomainActivity.class);
		startRawActivity.putExtra("domain", domain);
		startRawActivity.putExtra("pkgname", pkgName);
		activity.startActivity(startRawActivity);
	}

}
