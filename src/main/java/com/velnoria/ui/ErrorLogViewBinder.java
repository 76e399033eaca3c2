/*
 * Formats each cell of an error log row in NewErrorLogActivity. Package name and icon columns turn
 * a package name into an app label and icon; "DNS" and "UID" names are shown as is with built-in
 * icons. Destination IP, detail and exception text are shown as stored. "syntime" is rendered as a
 * time and a date. Unknown columns return false for default binding.
 */
package com.velnoria.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import com.velnoria.R;

class ErrorLogViewBinder implements SimpleCursorAdapter.ViewBinder {

	final NewErrorLogActivity activity;
	
	ErrorLogViewBinder(NewErrorLogActivity errorLogActivity) {
		this.activity = errorLogActivity;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (columnIndex == cursor.getColumnIndex("pkgname")) {
			TextView textview = (TextView) view;
			String pkgname = cursor.getString(columnIndex);
			if (pkgname.equals("DNS")) {
				textview.setText(pkgname);
			} else if (pkgname.startsWith("UID")){
				textview.setText(pkgname);
			} else {
				PackageManager packageManager = activity.getApplicationContext().getPackageManager();
				try {
					ApplicationInfo appinfo = packageManager.getApplicationInfo(
							pkgname, PackageManager.GET_UNINSTALLED_PACKAGES);
					CharSequence appname = packageManager
							.getApplicationLabel(appinfo);
					textview.setText(appname);
				} catch (NameNotFoundException e) {
					// An unknown package falls back to its raw name.
					textview.setText(pkgname);
				}
			}
			return true;
		} else if (columnIndex == cursor.getColumnIndex("icon")){
			ImageView imageview = (ImageView) view;
			String pkgname = cursor.getString(columnIndex);
			if (pkgname.equals("DNS")) {
				imageview.setImageResource(R.drawable.dns);
			} else if (pkgname.startsWith("UID")){
				imageview.setImageResource(R.drawable.app);
			} else {
				PackageManager packageManager = activity.getApplicationContext().getPackageManager();
				try {
					ApplicationInfo appinfo = packageManager.getApplicationInfo(
							pkgname, PackageManager.GET_UNINSTALLED_PACKAGES);
					Drawable drawable = appinfo.loadIcon(packageManager);
					imageview.setImageDrawable(drawable);
				} catch (NameNotFoundException e) {
					imageview.setImageResource(R.drawable.noicon);
				}
			}
			return true;
		} else if (columnIndex == cursor.getColumnIndex("destIP")) {
			TextView textview = (TextView) view;
			String destIP = cursor.getString(columnIndex);
			textview.setText(destIP);
			return true;
		} else if (columnIndex == cursor.getColumnIndex("detail")){
			TextView textview = (TextView) view;
			String detail = cursor.getString(columnIndex);
			// An empty detail returns true without calling setText, so the adapter skips this view
			// and it keeps whatever text it already holds.
			if (detail.equals(""))
				return true;
			textview.setText(detail);
			return true;
		} else if (columnIndex == cursor.getColumnIndex("syntime")){
			TextView textview = (TextView) view;
			// The long reaches SimpleDateFormat as a Number, which it treats as milliseconds since
			// the epoch in the default time zone.
			long desUnixTime = cursor.getLong(columnIndex);
			// The pattern puts the time on one line and the date on the next, with unpadded hour,
			// minute and second, so 9 h 5 min 3 s prints "9:5:3".
			SimpleDateFormat sdf = new SimpleDateFormat("H:m:s\nd MMM yyyy");
			textview.setText(sdf.format(desUnixTime));
			return true;
		} else if (columnIndex == cursor.getColumnIndex("exception")) {
			TextView textview = (TextView) view;
			String exception = cursor.getString(columnIndex);
			textview.setText(exception);
			return true;
		}
		return false;
	}

}
