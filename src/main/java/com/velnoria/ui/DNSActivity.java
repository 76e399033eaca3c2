/*
 * Shows per-endpoint RTT summaries for the "DNS" pseudo-package, with a header and the provider
 * name saved by the DNS settings screen. onCreate binds the views, and handleIntent then loads
 * data only when the pkgname extra is exactly "DNS". onNewIntent repeats that step for a reused
 * instance. The list cursor belongs to the adapter, and onDestroy releases it.
 */
package com.velnoria.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnoria.R;
import com.velnoria.database.VelnoRiaDbHelper;

public class DNSActivity extends Activity
{
	private Intent intent;
	private TextView title, providerText;
	private ImageView icon;
	ListView listView;
	private String[]providerNames;
	private SimpleCursorAdapter adapter;
	

	private void handleIntent()
	{
		intent = getIntent();
		String pkg = intent.getStringExtra("pkgname");
		
		// Any other or missing pkgname leaves the header and list unset, and the adapter stays
		// null.
		if(pkg!=null && pkg.equals("DNS"))
		{
			showDnsHeader(pkg);
			loadLogs(pkg);
		}	
	}
	
	/**
	 * The parameter is ignored, so the title is always the literal "DNS".
	 */
	private void showDnsHeader(String pkgname)
	{
		icon.setImageResource(R.drawable.velnoria_app);
		title.setText(String.format("%s", "DNS"));	
	}

	private void loadLogs(String dns)
	{
		VelnoRiaDbHelper dbhelper = new VelnoRiaDbHelper(
				getApplicationContext());
		Cursor cursor = dbhelper.getEndpointRttSummary(dns);
		// Columns pair with view ids by index, for example the fifth column dstavgrtt fills
		// tveavgrtt. Both arrays must keep the same length and order.
		String[] fromColumns =
		{ "destIP","destPort", "count",  "dstminrtt", "dstavgrtt", "dstmaxrtt" };
		
		int[] toViews =
		{ R.id.tverserverip,R.id.tveport, R.id.tvetotalrowcount,R.id.tveminrtt, R.id.tveavgrtt, R.id.tvemaxrtt
				};
		adapter = new SimpleCursorAdapter(getApplicationContext(),
				R.layout.each_pkg_item, cursor, fromColumns, toViews, 0);

		adapter.setViewBinder(new DnsViewBinder(this));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new DnsItemClickListener(this, dbhelper));
		// The adapter already holds the cursor, so the helper is closed once the list is wired.
		dbhelper.close();
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dns);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		icon = (ImageView) findViewById(R.id.imageHeadIcon);
		title = (TextView) findViewById(R.id.textHeadTitle);

		listView = (ListView) findViewById(R.id.listViewEachPkg);
		providerText = (TextView)findViewById(R.id.textViewTitleProvider);
		providerNames = getResources().getStringArray(R.array.dns_providers);
		SharedPreferences prefs =  getSharedPreferences("com.velnoria_preferences", Context.MODE_MULTI_PROCESS);
		// The saved position indexes the provider names, with 0 as the default when nothing was
		// saved.
		providerText.setText(providerNames[prefs.getInt("com.velnoria.dns_provider",0)]);
		handleIntent();
	}
	
	@Override protected void onDestroy()
	{
		super.onDestroy();
		// adapter is null when no "DNS" intent was handled. changeCursor(null) closes the cursor
		// the adapter held.
		if (adapter != null) adapter.changeCursor(null);
	}
	
	@Override protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent must come first, or handleIntent would read the old intent through getIntent.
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
