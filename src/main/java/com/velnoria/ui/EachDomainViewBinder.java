/*
 * Formats each cell of a per-destination row in EachDomainActivity's list. The "pkgname" column is
 * bound to an image rather than text. "DNS" and "UID" names get built-in icons, and other names
 * get their app icon, or a placeholder when the package manager cannot find them. Destination IP,
 * port, count and the app-destination min, average and max RTT become text, and unknown columns
 * return false for default binding.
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

import com.velnoria.R;

class EachDomainViewBinder implements SimpleCursorAdapter.ViewBinder {
	
	final EachDomainActivity activity;
	
	EachDomainViewBinder(EachDomainActivity eachDomainActivity) {
		this.activity = eachDomainActivity;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (columnIndex == cursor.getColumnIndex("pkgname")) {
			// The view mapped to "pkgname" must be an ImageView, or this cast throws
			// ClassCastException.
			ImageView imageview = (ImageView) view;
			String pkgname = cursor.getString(columnIndex);
			if (pkgname.equals("DNS")) {
				imageview.setImageResource(R.drawable.dns);
			} else if (pkgname.startsWith("UID")){
				imageview.setImageResource(R.drawable.app);
			} else {
				// GET_UNINSTALLED_PACKAGES lets packages that were uninstalled but whose data was
				// kept still resolve.
				PackageManager packageManager = activity.getApplicationContext().getPackageManager();
				try {
					ApplicationInfo appinfo = packageManager.getApplicationInfo(
							pkgname, PackageManager.GET_UNINSTALLED_PACKAGES);
					Drawable drawable = appinfo.loadIcon(packageManager);
					imageview.setImageDrawable(drawable);
				} catch (NameNotFoundException e) {
					// The fallback still sets an image, so this branch always gives the view a
					// drawable.
					imageview.setImageResource(R.drawable.noicon);
				}
			}
			return true;
		} else if (columnIndex == cursor.getColumnIndex("destIP")) {
			TextView textview = (TextView) view;
			String destIP = cursor.getString(columnIndex);
			textview.setText(destIP);
			return true;
		} else if (columnIndex == cursor.getColumnIndex("destPort")){
			TextView textview = (TextView) view;
			int destPort = cursor.getInt(columnIndex);
			// A port of 443 shows as ":443".
			textview.setText(String.format(":%s", destPort));
			return true;
		} else if (columnIndex == cursor.getColumnIndex("count")){
			TextView textview = (TextView) view;
			int count = cursor.getInt(columnIndex);
			// A count of 3 reads "3 total connections".
			textview.setText(String.format("%s total connections", count));
			return true;
		} else if (columnIndex == cursor.getColumnIndex("appdstminrtt")) {
			TextView textview = (TextView) view;
			int minrtt = cursor.getInt(columnIndex);
			textview.setText(Integer.toString(minrtt));
			return true;
		} else  if (columnIndex == cursor.getColumnIndex("appdstavgrtt")) {
			TextView textview = (TextView) view;
			float avgrtt = cursor.getFloat(columnIndex);
			textview.setText(String.format("%.1f", avgrtt));
			return true;
		} else if (columnIndex == cursor.getColumnIndex("appdstmaxrtt")){
			TextView textview = (TextView) view;
			int maxrtt = cursor.getInt(columnIndex);
			textview.setText(Integer.toString(maxrtt));
			return true;
		}
		return false;
	}

}
