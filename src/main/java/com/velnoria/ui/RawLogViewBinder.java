/*
 * Formats each cell of a raw log row in RawLogActivity: package label and icon, destination IP and
 * port, detail text, timestamp and RTT. "DNS" and "UID" names are shown as is with built-in icons.
 * Other names are looked up through the package manager, falling back to the raw name or a
 * placeholder icon when not found. Columns not named here return false for default binding.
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

class RawLogViewBinder implements SimpleCursorAdapter.ViewBinder {

	final RawLogActivity activity;
	
	RawLogViewBinder(RawLogActivity activity) {
		this.activity = activity;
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
					// GET_UNINSTALLED_PACKAGES lets packages that were uninstalled but whose data
					// was kept still resolve.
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
			// An empty detail returns true without calling setText, so the view keeps whatever
			// text it already holds.
			if (detail.equals(""))
				return true;
			textview.setText(detail);
			return true;
		} else if (columnIndex == cursor.getColumnIndex("syntime")){
			TextView textview = (TextView) view;
			long desUnixTime = cursor.getLong(columnIndex);
			// The timestamp is read as milliseconds since the epoch and printed as unpadded time
			// over the date, e.g. "9:5:3".
			SimpleDateFormat sdf = new SimpleDateFormat("H:m:s\nd MMM yyyy");
			textview.setText(sdf.format(desUnixTime));
			return true;
		} else if (columnIndex == cursor.getColumnIndex("destPort")){
			TextView textview = (TextView) view;
			// The port is read as a string here, so it is shown exactly as stored, with no colon
			// prefix.
			String destPort = cursor.getString(columnIndex);
			textview.setText(destPort);
			return true;
		} else if (columnIndex == cursor.getColumnIndex("rttnano")){
			TextView textview = (TextView) view;
			long rttnano = cursor.getLong(columnIndex);
			// The stored value is printed with an "ms" suffix and no scaling, e.g. 42 becomes
			// "42ms".
			textview.setText(String.format("%sms", rttnano));
			return true;
		}
		return false;
	}

}
