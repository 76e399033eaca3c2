/*
 * Formats each cell of a DNS destination row for a cursor adapter. The destination IP is shown as
 * is, the port gets a leading colon, the count becomes a sentence, and min, average and max RTT
 * become numbers. Any other column returns false, so the adapter binds it itself.
 */
package com.velnoria.ui;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

class DnsViewBinder implements SimpleCursorAdapter.ViewBinder {

	final DNSActivity activity;
	
	DnsViewBinder(DNSActivity dnsActivity){
		super();
		this.activity = dnsActivity;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (columnIndex == cursor.getColumnIndex("destIP")) {
			TextView textview = (TextView) view;
			String destIP = cursor.getString(columnIndex);
			textview.setText(destIP);
			return true;
		} else if (columnIndex == cursor.getColumnIndex("destPort")){
			TextView textview = (TextView) view;
			int destPort = cursor.getInt(columnIndex);
			// A port of 53 shows as ":53".
			textview.setText(String.format(":%s", destPort));
			return true;
		} else if (columnIndex == cursor.getColumnIndex("count")){
			TextView textview = (TextView) view;
			int count = cursor.getInt(columnIndex);
			textview.setText(String.format("%s total connections", count));
			return true;
		} else if (columnIndex == cursor.getColumnIndex("dstminrtt")) {
			TextView textview = (TextView) view;
			int minrtt = cursor.getInt(columnIndex);
			textview.setText(Integer.toString(minrtt));
			return true;
		} else  if (columnIndex == cursor.getColumnIndex("dstavgrtt")) {
			TextView textview = (TextView) view;
			float avgrtt = cursor.getFloat(columnIndex);
			// One decimal place, e.g. 12.34 becomes "12.3"; min and max are read as whole numbers.
			textview.setText(String.format("%.1f", avgrtt));
			return true;
		} else if (columnIndex == cursor.getColumnIndex("dstmaxrtt")){
			TextView textview = (TextView) view;
			int maxrtt = cursor.getInt(columnIndex);
			textview.setText(Integer.toString(maxrtt));
			return true;
		}
		return false;
	}

}
