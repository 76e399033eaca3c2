/*
 * Lets the user pick a DNS provider from a spinner and shows the primary and secondary addresses
 * for that choice. Three string arrays loaded in onCreate line up with the spinner entries, so one
 * position indexes all of them. Position 0 instead reads the device's current servers.
 * DnsSaveListener reads the spinner and both fields, which are package-visible for that reason,
 * and writes them to the same preferences file that onCreate reads.
 */
package com.velnoria.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnoria.R;
import com.velnoria.util.CommonMethods;

import java.util.ArrayList;

public class ChangeDnsActivity extends Activity implements AdapterView.OnItemSelectedListener
{
	Spinner providerSpinner;
	EditText dns1Input, dns2Input;
	private Button saveButton;
	private TextView providerText;
	/**
	 * Indexed by spinner position. All three must match the order and length of dns_providers, or
	 * a position can fall outside dnsPrimary or dnsSecondary.
	 */
	private String[] providerNames, dnsPrimary, dnsSecondary;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_dns);
		providerNames = getResources().getStringArray(R.array.dns_providers);
		dnsPrimary = getResources().getStringArray(R.array.dns_addr_primary);
		dnsSecondary = getResources().getStringArray(R.array.dns_addr_secondary);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		providerSpinner =  (Spinner) findViewById(R.id.spinnerDnsCurrent);
		dns1Input =  (EditText) findViewById(R.id.editTextDns1);
		dns2Input =  (EditText) findViewById(R.id.editTextDns2);
		saveButton =  (Button) findViewById(R.id.buttonDnsSave);
		providerText = (TextView)findViewById(R.id.textViewDnscurrent);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
		        R.array.dns_providers, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		providerSpinner.setAdapter(adapter);
		SharedPreferences prefs =  getSharedPreferences("com.velnoria_preferences", Context.MODE_MULTI_PROCESS);
		providerSpinner.setSelection(prefs.getInt("com.velnoria.dns_provider",0));
		// The direct onItemSelected call fills the fields from the saved position straight away.
		// Its null parent and view are harmless because onItemSelected never reads them.
		providerSpinner.setOnItemSelectedListener(this);
		onItemSelected(null,null,prefs.getInt("com.velnoria.dns_provider",0),0);
		dns1Input.setRawInputType(InputType.TYPE_NULL);
		dns2Input.setRawInputType(InputType.TYPE_NULL);
		// Shows the saved provider, so this label does not follow later spinner changes.
		providerText.setText(providerNames[prefs.getInt("com.velnoria.dns_provider",0)]);
		saveButton.setOnClickListener(new DnsSaveListener(this));
	}

	@Override public void onItemSelected(AdapterView< ? > parent, View view, int pos,
			long id)
	{
		// Use device DNS
		if (pos == 0)
		{
			ArrayList<String> currdns = CommonMethods.getDnsServers();
			dns1Input.setText("");
			dns2Input.setText("");
			// The cases fall through on purpose. Two servers set both fields and one server sets
			// only the first. Any other count, including zero or more than two, leaves both fields
			// empty.
			switch (currdns.size())
			{
			case 2:
				dns2Input.setText(currdns.get(1));
			case 1:
				dns1Input.setText(currdns.get(0));
			default:
				return;
			}
		}
		else
		{
			// For example, position 2 fills dnsPrimary[2] and dnsSecondary[2].
			dns1Input.setText(dnsPrimary[pos]);
			dns2Input.setText(dnsSecondary[pos]);
		}
	}
	
	@Override public void onNothingSelected(AdapterView< ? > parent)
	{
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
		// Home finishes the activity, and the item is still passed on to the superclass, whose
		// result is returned.
		case android.R.id.home:
			finish();
		}
		return super.onOptionsItemSelected(item);
	}



	
}
