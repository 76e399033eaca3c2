/*
 * Opens RawRttActivity for the tapped row and passes the row's package name, destination IP and
 * destination port as "pkgname", "dstIP" and "dstPort".
 */
package com.velnoria.ui;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.velnoria.database.VelnoRiaDbHelper;

class EachDomainItemClickListener implements OnItemClickListener {

	final EachDomainActivity activity;
	private final VelnoRiaDbHelper database;
	
	EachDomainItemClickListener(EachDomainActivity eachDomainActivity, VelnoRiaDbHelper database) {
		this.activity = eachDomainActivity;
		this.database = database;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long rowid) {
		// The item is the list's cursor moved to the tapped row; unlike the DNS listener, the
		// package name comes from that row instead of being fixed.
		Cursor rawStats = (Cursor) activity.listView.getItemAtPosition(position);
		String pkgName = database.getPackageName(rawStats);
		String dstIP = database.getDestIp(rawStats);
		int dstPort = database.getDestPort(rawStats);

		Intent startRawActivity = new Intent(
				activity.getApplicationContext(), RawRttActivity.class);
		startRawActivity.putExtra("pkgname", pkgName);
		startRawActivity.putExtra("dstIP", dstIP);
		startRawActivity.putExtra("dstPort", dstPort);
		activity.startActivity(startRawActivity);
	}

}
