/*
 * Formats each cell of a per-package domain row: the "detail" text, the connection count, and the
 * min, average and max destination RTT. Other columns return false, so the adapter binds them
 * itself.
 */
package com.velnoria.ui;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

class EachPkgViewBinder implements SimpleCursorAdapter.ViewBinder {
	
	final EachPkgActivity activity;
	
	EachPkgViewBinder(EachPkgActivity activity){
		this.activity = activity;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (columnIndex == cursor.getColumnIndex("detail")) {
			String detail = cursor.getString(columnIndex);
			TextView textview = (TextView) view;
			// A row whose detail is empty would show a blank line, so it gets a fixed label
			// instead.
			if (detail.equals(""))
				textview.setText("Unknown domain");
			else
				textview.setText(detail);
			return true;
		} else if (columnIndex == cursor.getColumnIndex("count")){
			TextView textview = (TextView) view;
			int count = cursor.getInt(columnIndex);
			textview.setText(String.format("%s total connections", count));
			return true;
		} else if (columnIndex == cursor.getColumnIndex("dstminrtt")) {
			TextView textview = (TextView) view;
			// Min and max are read as whole numbers, while the average below keeps one decimal.
			int minrtt = cursor.getInt(columnIndex);
			textview.setText(Integer.toString(minrtt));
			return true;
		} else  if (columnIndex == cursor.getColumnIndex("dstavgrtt")) {
			TextView textview = (TextView) view;
			// For example, 7.06 becomes "7.1".
			float avgrtt = cursor.getFloat(columnIndex);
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
