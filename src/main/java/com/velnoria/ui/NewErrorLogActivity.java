/*
 * Shows recent error records from the database as a list, with icon, package, host, time and
 * exception for each. loadErrors runs once in onCreate and hands the cursor to the adapter.
 * onDestroy releases the cursor.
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

public class NewErrorLogActivity extends Activity
{
	private ListView listView;
	private SimpleCursorAdapter adapter;

	private void loadErrors()
	{
		VelnoRiaDbHelper dbhelper = new VelnoRiaDbHelper(
				getApplicationContext());
		Cursor cursor = dbhelper.getRecentErrors();
		// destIP and detail both target tverrorhostname. SimpleCursorAdapter binds pairs in order,
		// so without handling in ErrorLogViewBinder, detail would be written last and show.
		String[] fromColumns =
		{ "icon", "pkgname", "destIP", "detail", "syntime", "exception" };
		int[] toViews =
		{ R.id.imageERRORpkgicon, R.id.tverrorpkgname, R.id.tverrorhostname,
				R.id.tverrorhostname, R.id.tverrortime, R.id.tverrorexception };
		adapter = new SimpleCursorAdapter(getApplicationContext(),
				R.layout.error_log_item, cursor, fromColumns, toViews, 0);

		adapter.setViewBinder(new ErrorLogViewBinder(this));
		listView.setAdapter(adapter);
		// The adapter keeps the cursor, so the helper is closed once the list is wired.
		dbhelper.close();
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_error_log);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		listView = (ListView) findViewById(R.id.listViewErrorLog);
		loadErrors();
	}
	
	@Override protected void onDestroy()
	{
		super.onDestroy();
		// No null check is needed because onCreate always sets adapter through loadErrors.
		// changeCursor(null) closes the held cursor.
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
