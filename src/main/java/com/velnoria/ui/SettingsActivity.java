/*
 * Settings screen built from the settings_pref resource. It shows when the last upload happened,
 * read from the named preferences file. A click on the manual-upload preference opens a Yes/No
 * confirmation, and SettingsDialogListener handles both answers. The change listener is registered
 * in onResume and removed in onPause, so it is active only while the screen is in front.
 */
package com.velnoria.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.velnoria.R;

import java.text.SimpleDateFormat;

public class SettingsActivity  extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener
		{
	/**
	 * Visits every preference depth-first, going into nested groups. A non-group preference ends
	 * the recursion and is not acted on.
	 */
	private void walkPreferences(Preference preference)
	{
		if (preference instanceof PreferenceGroup)
		{
			PreferenceGroup pGroup = (PreferenceGroup) preference;
			for (int i = 0; i < pGroup.getPreferenceCount(); i++)
			{
				walkPreferences(pGroup.getPreference(i));
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.settings_pref);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		SharedPreferences prefs =  getSharedPreferences("com.velnoria_preferences", Context.MODE_MULTI_PROCESS);
		Preference p = findPreference("com_velnoria_lastupload");
		// -1 means no upload was recorded. Any other value is treated as epoch milliseconds and
		// formatted in the device's default locale and time zone, for example "14:05:09 3 Mar
		// 2021".
		long lastupload = prefs.getLong("last_upload_timestamp",-1);
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss d MMM yyyy");
		p.setSummary(lastupload==-1 ? "never" : df.format(lastupload));
		walkPreferences(getPreferenceScreen());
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
	
	@Override protected void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume, so the listener is never registered twice.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override public boolean onPreferenceTreeClick(PreferenceScreen prefSc, final Preference p)
	{  
		// Only this key opens the dialog. Clicks on all other preferences trigger nothing here.
		if(p.getKey().equals("com_velnoria_manual_upload"))
		{
			SettingsDialogListener sdl = new SettingsDialogListener(this);
			
			AlertDialog.Builder d_builder = new AlertDialog.Builder(this);
			d_builder.setMessage("Upload data immediately?");
			d_builder.setPositiveButton("Yes", sdl);
			d_builder.setNegativeButton("No", sdl);
			d_builder.show();
		}
		// true is returned for every preference, reporting each click as handled.
		return true;
	}

	@Override protected void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Called while the screen is resumed, and the body takes no action.
	 */
	@Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		
	}
}
