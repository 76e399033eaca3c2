/*
 * Fills a list with one row per package from the database's RTT summary and shows either a start
 * or a stop button, depending on whether the service is running. onCreateView finds the views,
 * wires the listeners, builds the cursor adapter and sets the buttons. onResume repeats the button
 * check and requeries the list. The button, list and adapter fields are package-visible because
 * the click listeners read the list and flip the buttons directly.
 */
package com.velnoria.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.velnoria.VelnoRiaService;
import com.velnoria.R;
import com.velnoria.database.VelnoRiaDbHelper;
import com.velnoria.util.CommonMethods;

public class AppListFragment extends Fragment {

	Button startButton;
	Button stopButton;
	ListView appList;
	/**
	 * Holds the current cursor; changeCursor closes the cursor it replaces.
	 */
	private SimpleCursorAdapter adapter;

	private void setupListeners() {
		startButton.setOnClickListener(new StartClickListener(this));
		stopButton.setOnClickListener(new StopClickListener(this));
	}

	private void setupList() {
		VelnoRiaDbHelper database = new VelnoRiaDbHelper(getActivity());
		Cursor pkgStats = database.getPackageRttSummary();
		
		// The two arrays pair up by position, so "count" fills rowAppNumOfConn; AppListViewBinder
		// formats all six of these columns.
		adapter = new SimpleCursorAdapter(
				getActivity(),
				R.layout.main_pkg_list_item,
				pkgStats,
				new String[] {"pkgname", "icon", "count", 
					          "pkgminrtt", "pkgavgrtt", "pkgmaxrtt"},
				new int[] {R.id.rowAppTextview, R.id.rowAppImageView,
						   R.id.rowAppNumOfConn, R.id.rowAppRttMinNum,
						   R.id.rowAppRttAvgNum, R.id.rowAppRttMaxNum}, 0);
		adapter.setViewBinder(new AppListViewBinder(this));
		appList.setAdapter(adapter);
		appList.setOnItemClickListener(new AppListItemClickListener(this, database));
		
		database.close();
	}

	private void updateButtons() {
		// Both checks must pass; when hasLocalInterface is false the service check is skipped and
		// the start button is shown.
		boolean isVelnoriaRunning = CommonMethods.hasLocalInterface()
							   && CommonMethods.isServiceRunning(VelnoRiaService.class,
													this.getActivity().getApplicationContext());
		if (isVelnoriaRunning) {
			stopButton.setVisibility(View.VISIBLE);
			stopButton.setClickable(true);
			startButton.setVisibility(View.GONE);
		} else {
			startButton.setVisibility(View.VISIBLE);
			startButton.setClickable(true);
			stopButton.setVisibility(View.GONE);
		}
	}

	private void refreshList() {
		VelnoRiaDbHelper database = new VelnoRiaDbHelper(getActivity());
		Cursor pkgStats = database.getPackageRttSummary();
		// changeCursor closes the previous cursor, so each refresh leaves only the newest one
		// open.
		adapter.changeCursor(pkgStats);
		database.close();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is ignored; StartClickListener also calls this directly with RESULT_OK when
		// no consent dialog is needed.
		if (resultCode == Activity.RESULT_OK) {
			Intent service = new Intent(getActivity(), VelnoRiaService.class);
			service.putExtra("cmd", 0);
			getActivity().startService(service);
			stopButton.setVisibility(View.VISIBLE);
			// The stop button appears but stays unclickable until a later updateButtons call finds
			// the service running.
			stopButton.setClickable(false);
			startButton.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main, container, false);
		startButton = (Button) view.findViewById(R.id.startApp);
		stopButton = (Button) view.findViewById(R.id.stopApp);
		appList = (ListView) view.findViewById(R.id.appList);

		setupListeners();
		setupList();
		updateButtons();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching the cursor closes it while the view is gone; onCreateView builds a fresh
		// adapter when the view comes back.
		adapter.changeCursor(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateButtons();
		refreshList();
	}

}
