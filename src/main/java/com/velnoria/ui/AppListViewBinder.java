/*
 * Formats each cell of a package summary row for AppListFragment's cursor adapter. The "pkgname"
 * and "icon" columns both hold a package name. "DNS" and names starting with "UID" are shown as
 * they are, with built-in icons, and any other name is looked up through the package manager for
 * its label and icon. Count and RTT columns become text; returning true marks the view as bound,
 * and false leaves it to the adapter.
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

class AppListViewBinder implements SimpleCursorAdapter.ViewBinder {

	final AppListFragment fragment;
	
	AppListViewBinder(AppListFragment fragment){
		super();
		this.fragment = fragment;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Column indexes are looked up by name on each call, so the binder does not depend on the
		// column order of the query.
		if (columnIndex == cursor.getColumnIndex("pkgname")) {
			TextView textview = (TextView) view;
			String pkgname = cursor.getString(columnIndex);
			if (pkgname.equals("DNS")) {
				textview.setText(pkgname);
			} else if (pkgname.startsWith("UID")){
				textview.setText(pkgname);
			} else {
				// GET_UNINSTALLED_PACKAGES lets the lookup still resolve packages that were
				// uninstalled but whose data was kept.
				PackageManager packageManager = fragment.getActivity().getApplicationContext().getPackageManager();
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
				PackageManager packageManager = fragment.getActivity().getApplicationContext().getPackageManager();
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
		} else if (columnIndex == cursor.getColumnIndex("count")){
			TextView textview = (TextView) view;
			int count = cursor.getInt(columnIndex);
			// %s prints the int in decimal, e.g. 12 becomes "12 total connections".
			textview.setText(String.format("%s total connections", count));
			return true;
		} else if (columnIndex == cursor.getColumnIndex("pkgminrtt")) {
			TextView textview = (TextView) view;
			int minrtt = cursor.getInt(columnIndex);
			textview.setText(Integer.toString(minrtt));
			return true;
		} else  if (columnIndex == cursor.getColumnIndex("pkgavgrtt")) {
			TextView textview = (TextView) view;
			float avgrtt = cursor.getFloat(columnIndex);
			// The average keeps one decimal in the default locale, e.g. 23.456 shows as "23.5"
			// where the separator is a dot.
			textview.setText(String.format("%.1f", avgrtt));
			return true;
		} else if (columnIndex == cursor.getColumnIndex("pkgmaxrtt")){
			TextView textview = (TextView) view;
			int maxrtt = cursor.getInt(columnIndex);
			textview.setText(Integer.toString(maxrtt));
			return true;
		}
		return false;
	}

}
