/*
 * Shows the latest raw RTT log rows, with package icon and name, server, port, RTT value and time.
 * loadRawLog runs once in onCreate and the adapter takes the cursor. onDestroy releases the
 * cursor.
 */
package com.velnoria.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.MenuItem;
import android.widget.ListView;

import com.velnoria.R;
import com.velnoria.database.VelnoRiaDbHelper;

public class RawLogActivity extends Activity
{
	private ListView listView;
	private SimpleCursorAdapter adapter;

	private void loadRawLog()
	{
		VelnoRiaDbHelper dbhelper = new VelnoRiaDbHelper(
				getApplicationContext());
		Cursor cursor = dbhelper.getLatestRttLogs();
		// Pairs are by index, so rttnano, the sixth column, fills tvrawrttsocketport. destIP and
		// detail both target tvrawrttserverip, and RawLogViewBinder decides how that shared view
		// is filled.
		String[] fromColumns =
		{ "icon", "pkgname", "destIP", "detail", "destPort", "rttnano",
				"syntime" };
		int[] toViews =
		{ R.id.imageRawRttpkgicon, R.id.tvrawrttpkgname, R.id.tvrawrttserverip,
				R.id.tvrawrttserverip, R.id.tvrawrttport,
				R.id.tvrawrttsocketport, R.id.tvrawrttsynctime };
		adapter = new SimpleCursorAdapter(getApplicationContext(),
				R.layout.raw_rtt_item, cursor, fromColumns, toViews, 0);

		adapter.setViewBinder(new RawLogViewBinder(this));
		listView.setAdapter(adapter);
		// The adapter holds the cursor, so the helper is closed once the list is wired.
		dbhelper.close();
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_raw_log);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		listView = (ListView) findViewById(R.id.listViewRawLog);
		loadRawLog();
	}
	
	@Override protected void onDestroy()
	{
		super.onDestroy();
		// adapter is always set in onCreate, so this call has no null check.
		adapter.changeCursor(null);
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
