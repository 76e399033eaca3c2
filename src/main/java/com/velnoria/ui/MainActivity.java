/*
 * Main screen that hosts the app list fragment and routes the options menu to the log, settings
 * and DNS screens. Each onCreate also starts the one-time upload service while no uid is stored,
 * shows the agreement dialog until is_agree is true, and runs an update check.
 */
package com.velnoria.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.velnoria.VelnoRiaState;
import com.velnoria.R;
import com.velnoria.web.OneTimeUploadService;
import com.velnoria.web.UpdateChecker;

public class MainActivity extends Activity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// When the activity is recreated, the FragmentManager restores the fragment, so adding it
		// again would stack a second copy.
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction()
					.add(R.id.fragment, new AppListFragment()).commit();
			
		}
		SharedPreferences prefs =  getSharedPreferences("com.velnoria_preferences", Context.MODE_MULTI_PROCESS);
		// An empty or missing uid resets VelnoRiaState.stage to 0 before the upload service
		// starts.
		if(prefs.getString("uid", "").equals(""))
		{
			VelnoRiaState.stage = 0;
			startService(new Intent(this,OneTimeUploadService.class));
		}
		if(!prefs.getBoolean("is_agree", false))
		{
			new AgreementDialog(this, this).show();
		}
		// Runs on every onCreate, including recreation.
		new UpdateChecker(this).execute(new String[0]);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i;
		switch (item.getItemId())
		{
		case R.id.menu_action_rawlog:
			i =  new Intent(MainActivity.this, RawLogActivity.class);
			startActivity(i);
			break;
		case R.id.menu_action_errorlog:
			i =  new Intent(MainActivity.this, NewErrorLogActivity.class);
			startActivity(i);
			break;
		case R.id.menu_action_setting:
			i =  new Intent(MainActivity.this, SettingsActivity.class);
			startActivity(i);
			break;
		case R.id.menu_action_dns:
			i =  new Intent(MainActivity.this, ChangeDnsActivity.class);
			startActivity(i);
			break;
		}
		
		// Every item, whether or not it started an activity, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	@Override protected void onPause()
	{
		super.onPause();
	}
	@Override protected void onResume()
	{
		super.onResume();

	}
}
