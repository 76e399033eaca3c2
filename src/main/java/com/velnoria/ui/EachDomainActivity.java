/*
 * Lists RTT summaries for one domain, and each row shows the app, server IP, port, count and min,
 * avg and max RTT. handleIntent needs both the domain and pkgname extras, sets the title and then
 * picks a query by domain. onNewIntent reloads for a reused instance, and onDestroy releases the
 * adapter's cursor.
 */
package com.velnoria.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.velnoria.R;
import com.velnoria.database.VelnoRiaDbHelper;

public class EachDomainActivity extends Activity
{
	private Intent intent;
	private TextView domainText;

	ListView listView;
	private SimpleCursorAdapter adapter;

	private void handleIntent()
	{
		intent = getIntent();
		String domain = intent.getStringExtra("domain");
		String pkg = intent.getStringExtra("pkgname");
		// If either extra is missing, nothing is shown and the adapter stays null.
		if (domain != null && pkg!=null)
		{
			showDomain(domain);
			loadConnections(domain,pkg);
		}
	}

	private void showDomain(String domain)
	{
		// An empty domain is shown as "Unknown domain" rather than a blank title.
		if(domain.equals(""))
		{
			domainText.setText("Unknown domain");
			return;
		}
		domainText.setText(domain);
	}

	private void loadConnections(String domain, String pkg)
	{
		VelnoRiaDbHelper dbhelper = new VelnoRiaDbHelper(
				getApplicationContext());
		Cursor cursor;
		// The package matters only for an empty domain. For example, domain "" with package p runs
		// the app-scoped query. A named domain runs a query across all apps and ignores pkg.
		if(domain.equals(""))
		{
			cursor = dbhelper.getAppDestinationRttSummary(domain,pkg);
		}
		else cursor = dbhelper.getDestinationRttSummary(domain);
		
		// Both queries must return these column names. Columns pair with view ids by index.
		String[] fromColumns =
		{ "pkgname","destIP","destPort", "count",  "appdstminrtt", "appdstavgrtt", "appdstmaxrtt" };
		
		int[] toViews =
		{ R.id.tvpkgnamedomain,R.id.tvdomainserverip, R.id.tvdomainport, R.id.tvdomaintotalrowcount,R.id.tvdomainminrtt, R.id.tvdomainavgrtt, R.id.tvdomainmaxrtt };
		
		adapter = new SimpleCursorAdapter(getApplicationContext(),
				R.layout.each_domain_item, cursor, fromColumns, toViews, 0);

		adapter.setViewBinder(new EachDomainViewBinder(this));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new EachDomainItemClickListener(this, dbhelper));
		// The adapter holds the cursor, so the helper is closed once the list is wired.
		dbhelper.close();
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_each_domain);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		domainText = (TextView) findViewById(R.id.textDomainTitle);
		listView = (ListView) findViewById(R.id.listViewEachDomain);
		handleIntent();
	}
	
	@Override protected void onDestroy()
	{
		super.onDestroy();
		// adapter is null when handleIntent returned early.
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
