/*
 * Formats each cell of a row in RawRttActivity's list: the sample time, the network type and name,
 * the signal strength in dBm and the RTT value. Other columns return false for default binding.
 */
package com.velnoria.ui;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;

class RawRttViewBinder implements SimpleCursorAdapter.ViewBinder {

	final RawRttActivity activity;
	
	RawRttViewBinder(RawRttActivity activity){
		super();
		this.activity = activity;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (columnIndex == cursor.getColumnIndex("syntime")) {
			TextView textview = (TextView) view;
			long desUnixTime = cursor.getLong(columnIndex);
			// The timestamp is treated as milliseconds since the epoch and printed as unpadded
			// time over the date, e.g. "9:5:3" on the first line.
			SimpleDateFormat sdf = new SimpleDateFormat("H:m:s\nd MMM yyyy");
			textview.setText(sdf.format(desUnixTime));
			return true;
		} else if (columnIndex == cursor.getColumnIndex("network_type")){
			TextView textview = (TextView) view;
			String type = cursor.getString(columnIndex);
			textview.setText(type);
			return true;
		} else if (columnIndex == cursor.getColumnIndex("network_name")){
			TextView textview = (TextView) view;
			String name = cursor.getString(columnIndex);
			textview.setText(name);
			return true;
		} else if (columnIndex == cursor.getColumnIndex("signal_strength")){
			TextView textview = (TextView) view;
			int strength = cursor.getInt(columnIndex);
			// For example, -70 shows as "-70dBm".
			textview.setText(String.format("%sdBm", strength));
			return true;
		} else if (columnIndex == cursor.getColumnIndex("rttnano")){
			TextView textview = (TextView) view;
			long rttnano = cursor.getLong(columnIndex);
			// Printed as stored with an "ms" suffix, e.g. 42 becomes "42ms".
			textview.setText(String.format("%sms", rttnano));
			return true;
		}
		return false;
	}

}
