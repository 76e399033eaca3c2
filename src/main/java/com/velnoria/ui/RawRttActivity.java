/*
 * Shows the individual RTT samples for one package, IP and port, along with the network type, name
 * and signal strength of each sample. handleIntent needs all three extras, then fills the header
 * and loads the list. onNewIntent reloads for a reused instance, and onDestroy releases the
 * adapter's cursor.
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

public class RawRttActivity extends Activity
{
	private Intent intent;
	private TextView title, subtitle;
	private ImageView icon;
	private ListView listView;
	private SimpleCursorAdapter adapter;
	

	private void handleIntent()
	{
		intent = getIntent();
		String pkg = intent.getStringExtra("pkgname");
		String ip = intent.getStringExtra("dstIP");
		// -1 stands for a missing port, and a missing pkgname or dstIP also stops loading. The
		// adapter then stays null.
		int port = intent.getIntExtra("dstPort", -1);
		
		if(pkg == null || ip ==null || port == -1) return;
		
		showHeader(pkg, ip, port);
		loadRtts(pkg, ip, port);
	}
	
	private void showHeader(String pkg, String ip, int port)
	{
		// The branches use if/else instead of early returns, so every case still reaches the
		// subtitle line. "DNS" and names starting with "UID" skip PackageManager.
		if(pkg.equals("DNS"))
		{
			icon.setImageResource(R.drawable.velnoria_app);
			title.setText(pkg);	
		}
		else if(pkg.startsWith("UID"))
		{
			icon.setImageResource(R.drawable.android);
			title.setText(pkg);	
		}else
		{
			PackageManager pm = getApplicationContext().getPackageManager();
			ApplicationInfo ai;
			try
			{
				// GET_UNINSTALLED_PACKAGES lets the lookup also match packages that are no longer
				// fully installed. An unknown name falls back to the default icon and raw name.
				ai = pm.getApplicationInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES);
	
				Drawable appIcon = ai.loadIcon(pm);
				icon.setImageDrawable(appIcon);
				title.setText(pm.getApplicationLabel(ai));
			}
			catch (NameNotFoundException e)
			{
				icon.setImageResource(R.drawable.default_app_icon);
				title.setText(pkg);	
			}		
		}
		subtitle.setText(String.format("%s:%s", ip, port));
	}

	private void loadRtts(String pkg, String ip, int port)
	{
		VelnoRiaDbHelper dbhelper = new VelnoRiaDbHelper(
				getApplicationContext());
		// The rows are filtered by all three values. Columns pair with view ids by index, for
		// example network_name goes to tvrawdetailssid.
		Cursor cursor = dbhelper.getRttLogsWithNetwork(pkg, ip, port);
		String[] fromColumns =
		{ "syntime", "network_type","network_name", "signal_strength",   "rttnano" };
		int[] toViews =
		{ R.id.tvrawdetailsynctime, R.id.tvrawdetailnetworktype,R.id.tvrawdetailssid, R.id.tvrawdetailsignals, R.id.tvrawdetailrtt
				};
		adapter = new SimpleCursorAdapter(getApplicationContext(),
				R.layout.raw_rtt_detail_item, cursor, fromColumns, toViews, 0);

		adapter.setViewBinder(new RawRttViewBinder(this));
		listView.setAdapter(adapter);
		// The adapter holds the cursor, so the helper is closed once the list is wired.
		dbhelper.close();
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_each_rtt);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		icon = (ImageView) findViewById(R.id.imageRawDetailIcon);
		title = (TextView) findViewById(R.id.textRawDetailTitle);
		subtitle = (TextView) findViewById(R.id.textRawDetailSubtitle);
		listView = (ListView) findViewById(R.id.listViewRawDetail);
		handleIntent();
	}
	
	@Override protected void onDestroy()
	{
		super.onDestroy();
		// adapter is null when any extra was missing.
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
