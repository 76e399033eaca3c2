/*
 * Opens RawRttActivity for the tapped DNS destination row. It passes "pkgname" fixed to "DNS",
 * together with the row's destination IP and port read through the database helper.
 */
package com.velnoria.ui;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.velnoria.database.VelnoRiaDbHelper;

class DnsItemClickListener implements OnItemClickListener {

	final DNSActivity activity;
	private final VelnoRiaDbHelper database;
	
	DnsItemClickListener(DNSActivity activity, VelnoRiaDbHelper database){
		this.activity = activity;
		this.database = database;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long rowid) {
		// getItemAtPosition returns the list's cursor moved to the tapped row, and the helper's
		// getters read from that row.
		Cursor rawStats = (Cursor) activity.listView.getItemAtPosition(position);
		String dstIP = database.getDestIp(rawStats);
		int dstPort = database.getDestPort(rawStats);

		Intent startRawActivity = new Intent(
				activity.getApplicationContext(), RawRttActivity.class);
		startRawActivity.putExtra("pkgname", "DNS");
		startRawActivity.putExtra("dstIP", dstIP);
		startRawActivity.putExtra("dstPort", dstPort);
		activity.startActivity(startRawActivity);
	}

}
