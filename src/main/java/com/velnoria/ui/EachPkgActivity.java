/*
 * Shows one package's RTT summary grouped by the detail column, under a header with the app's icon
 * and label. handleIntent needs a pkgname extra, fills the header and then loads the list.
 * onNewIntent reloads for a reused instance. The adapter owns the cursor until onDestroy releases
 * it.
 */
package com.velnoria.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnoria.R;
import com.velnoria.database.VelnoRiaDbHelper;

/**
 * Deep dive. Showing the network conditions each different application connects
 */
public class EachPkgActivity extends Activity
{
	private Intent intent;
	private TextView title;
	private ImageView icon;
	ListView listView;
	private SimpleCursorAdapter adapter;
	

	private void handleIntent()
	{
		intent = getIntent();
		String pkg = intent.getStringExtra("pkgname");
		if (pkg == null) return;
		showHeader(pkg);
		loadDetails(pkg);
	}
	
	private void showHeader(String pkg)
	{
		// Pseudo-packages are checked before asking PackageManager. "DNS" gets the app's own icon
		// and names starting with "UID" get the Android icon, and both use the raw name as the
		// title.
		if(pkg.equals("DNS"))
		{
			icon.setImageResource(R.drawable.velnoria_app);
			title.setText(pkg);	
			return;
		}
		
		if(pkg.startsWith("UID"))
		{
			icon.setImageResource(R.drawable.android);
			title.setText(pkg);	
			return;
		}
		
		PackageManager pm = getApplicationContext().getPackageManager();
		ApplicationInfo ai;
		try
		{
			// GET_UNINSTALLED_PACKAGES lets the lookup also match packages that are no longer
			// fully installed.
			ai = pm.getApplicationInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES);

			Drawable appIcon = ai.loadIcon(pm);
			icon.setImageDrawable(appIcon);
			title.setText(pm.getApplicationLabel(ai));
		}
		catch (NameNotFoundException e)
		{
			// For a name PackageManager does not know, the default icon is shown with the raw
			// package name.
			icon.setImageResource(R.drawable.default_app_icon);
			title.setText(pkg);	
		}		
	}

	private void loadDetails(String pkg)
	{
		VelnoRiaDbHelper dbhelper = new VelnoRiaDbHelper(
				getApplicationContext());
		Cursor cursor = dbhelper.getDetailRttSummary(pkg);
		// Columns pair with view ids by index. For example, detail goes to tvdetailname and count
		// goes to tvetotalrowcount.
		String[] fromColumns =
		{ "detail", "count",  "dstminrtt", "dstavgrtt", "dstmaxrtt" };
		
		int[] toViews =
		{ R.id.tvdetailname, R.id.tvetotalrowcount,R.id.tveminrtt, R.id.tveavgrtt, R.id.tvemaxrtt
				};
		adapter = new SimpleCursorAdapter(getApplicationContext(),
				R.layout.each_pkg_detail_item, cursor, fromColumns, toViews, 0);

		adapter.setViewBinder(new EachPkgViewBinder(this));
		listView.setAdapter(adapter);
		// The click listener also gets pkg, so a tapped row can be resolved within this package.
		listView.setOnItemClickListener(new EachPkgItemClickListener(this, dbhelper, pkg));
		dbhelper.close();
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_each_pkg);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		icon = (ImageView) findViewById(R.id.imageHeadIcon);
		title = (TextView) findViewById(R.id.textHeadTitle);

		listView = (ListView) findViewById(R.id.listViewEachPkg);
		handleIntent();
	}
	
	@Override protected void onDestroy()
	{
		super.onDestroy();
		// adapter stays null when pkgname was missing.
		if (adapter != null) adapter.changeCursor(null);
	}
	
	@Override protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent();
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
