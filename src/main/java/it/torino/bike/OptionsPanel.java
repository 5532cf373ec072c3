/*
 * Lets the user pick a city, the station-list order, the update mode and the update interval, and
 * writes each choice into Preferences as soon as it is made. onCreate checks the stored values in
 * three radio groups through configOption and fills the city spinner. It also registers a receiver
 * that refills the spinner on each city-update broadcast, and onDestroy unregisters it. Back is
 * refused until a city id is stored; after that it starts the panel named by the previous_activity
 * extra, or the main menu, and sets changedPanel so that onPause finishes this activity.
 */
package it.torino.bike;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import it.torino.bike.engine.CityManager;
import it.torino.bike.engine.PositionManager;
import it.torino.bike.engine.Preferences;
import it.torino.bike.engine.StationManager;
import it.torino.bike.util.Log;

/**
 * Options: the city, the order of the station list and the station updates
 */
public class OptionsPanel extends Activity {
	public static final String LABEL = OptionsPanel.class.getSimpleName();

	/**
	 * extra holding the action to go back to
	 */
	public static final String PREVIOUS_ACTIVITY_KEY = "previous_activity";

	/**
	 * Each button array pairs with the mode array below it by index: button i stands for value i.
	 * configOption walks one array by the other's length, so each pair must have the same length.
	 */
	private static final int[] ORDER_BUTTONS = { R.id.optionModeDistance, R.id.optionModeBikes, R.id.optionModePlaces, R.id.optionModeAlphabet };
	private static final int[] ORDER_MODES = { Preferences.ORDER_MODE_PROXIMITY, Preferences.ORDER_MODE_BIKES, Preferences.ORDER_MODE_PLACES, Preferences.ORDER_MODE_ALPHABETIC };
	private static final int[] UPDATE_BUTTONS = { R.id.optionUpdateAuto, R.id.optionUpdateManual };
	private static final int[] UPDATE_MODES = { Preferences.UPDATE_MODE_AUTO, Preferences.UPDATE_MODE_MANUAL };
	private static final int[] INTERVAL_BUTTONS = { R.id.optionInterval1, R.id.optionInterval2, R.id.optionInterval3 };
	private static final int[] INTERVALS = { Preferences.UPDATE_INTERVAL_1, Preferences.UPDATE_INTERVAL_5, Preferences.UPDATE_INTERVAL_10 };

	/**
	 * Kept as a field so the anonymous listeners and the receiver can reach the activity as a
	 * Context.
	 */
	private Context context = this;
	/**
	 * Set only by onBackPressed; onPause finishes the activity once it is true.
	 */
	private boolean changedPanel = false;
	/**
	 * Held so that onDestroy unregisters the same receiver object that onCreate registered.
	 */
	private BroadcastReceiver intentReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(LABEL, "+1) onCreate() \t" + hashCode());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);

		Preferences preferences = Preferences.getInstance(context);
		configOption(R.id.optionModes, ORDER_BUTTONS, ORDER_MODES, preferences.getOrderMode());
		configOption(R.id.optionUpdates, UPDATE_BUTTONS, UPDATE_MODES, preferences.getUpdateMode());
		configOption(R.id.optionIntervals, INTERVAL_BUTTONS, INTERVALS, preferences.getUpdateInterval());
		// Fills the spinner with whatever cities are already stored; the receiver registered below
		// refills it when a city update arrives later.
		fillCities();

		// the city list may arrive later
		intentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(LABEL, "Received intent: " + intent + " ... " + context.hashCode());
				fillCities();
			}
		};
		// Registered in onCreate and unregistered in onDestroy, so the spinner is refilled for as
		// long as the activity exists, even while it is stopped.
		registerReceiver(intentReceiver, new IntentFilter("it.torino.bike.ACTION_CITY_UPDATE"));
	}

	@Override
	protected void onStart() {
		Log.v(LABEL, "+2) onStart()  \t" + hashCode());
		// Paired with removeReference in onStop, so each start and stop of this panel balances.
		PositionManager.getInstance(this).addReference();
		super.onStart();

		// When Preferences holds the EXIT key, the panel closes as soon as it starts.
		if (Preferences.getInstance(context).containsKey("EXIT")) {
			finish();
		}
	}

	@Override
	protected void onStop() {
		Log.v(LABEL, "-2) onStop()   \t" + hashCode());
		PositionManager.getInstance(this).removeReference();
		super.onStop();
	}

	@Override
	protected void onResume() {
		Log.v(LABEL, "+3) onResume() \t" + hashCode());
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.v(LABEL, "-3) onPause()  \t" + hashCode());
		super.onPause();
		// Only after onBackPressed has started another panel, so this one does not stay behind it.
		if (changedPanel)
			finish();
	}

	@Override
	protected void onDestroy() {
		Log.v(LABEL, "-1) onDestroy()\t" + hashCode());
		unregisterReceiver(intentReceiver);
		super.onDestroy();
	}

	/**
	 * Back to the panel that opened the options, once a city is stored
	 */
	@Override
	public void onBackPressed() {
		// With no city id stored, back only shows a toast and the panel stays open.
		if (Preferences.getInstance(context).get(Preferences.CITY_ID) == null) {
			Toast.makeText(context, R.string.need_city, Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(context, R.string.city_stored, Toast.LENGTH_SHORT).show();

		String previousActivity = getIntent().getStringExtra(PREVIOUS_ACTIVITY_KEY);
		Log.d(LABEL, "going back to " + previousActivity);
		// Falls back to the main-menu action when the opener passed no previous_activity extra.
		startActivity(new Intent(previousActivity != null ? previousActivity : "it.torino.bike.ACTION_SHOW_MAIN_MENU"));
		// Set after startActivity, so the onPause that follows finishes this panel.
		changedPanel = true;
	}

	/**
	 * Fills the city spinner with the cities stored by the CityManager, the stored one selected;
	 * with no city stored yet the first item asks to choose one
	 */
	private void fillCities() {
		final Preferences preferences = Preferences.getInstance(context);
		// first is 1 when no city is stored, which reserves position 0 for a prompt row and shifts
		// each city down by one. For example, 3 stored cities with none chosen give 4 items, and
		// city i sits at position i + 1.
		final int first = (preferences.get(Preferences.CITY_ID) == null ? 1 : 0);
		int cityNum = preferences.getInteger(Preferences.CITY_NUM);
		String[] cities = new String[first + cityNum];
		int selected = 0;
		if (first == 1)
			cities[0] = getString(R.string.cityChoice_label);
		for (int i = 0; i < cityNum; i++) {
			// Each city's name and id are read from indexed keys built from the CityManager
			// prefixes and the index i.
			cities[first + i] = preferences.get(CityManager.CITY_DES + i);
			// selected = i matches the spinner position because a stored id means first is 0. With
			// no stored id, equals(null) never matches, so position 0, the prompt, stays selected.
			if (preferences.get(CityManager.CITY_ID + i).equals(preferences.get(Preferences.CITY_ID)))
				selected = i;
		}
		Log.d(LABEL, "fillCities: " + cityNum + " cities");

		Spinner citySpinner = (Spinner) findViewById(R.id.cities_spinner);
		citySpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_layout, cities));
		// The listener below ignores the prompt row and the city already stored, so a report of
		// the current selection writes nothing.
		citySpinner.setSelection(selected);
		citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Turns the spinner position into a city index. For example, with first = 1,
				// position 0 gives -1 (the prompt) and position 2 gives city 1.
				int i = pos - first;
				if (i < 0 || preferences.get(CityManager.CITY_ID + i).equals(preferences.get(Preferences.CITY_ID)))
					return;
				String cityId = preferences.get(CityManager.CITY_ID + i);
				Log.d(LABEL, "selected city " + cityId);
				// The id, the name and the two flags read from "1"-valued keys of the new city are
				// stored before the station list is asked for.
				preferences.set(Preferences.CITY_ID, cityId);
				preferences.set(Preferences.CITY_DES, preferences.get(CityManager.CITY_DES + i));
				preferences.extendedEnabled("1".equals(preferences.get(CityManager.CITY_EXTENDED + i)));
				preferences.mechanickLockStations("1".equals(preferences.get(CityManager.CITY_MECHANICLOCK + i)));
				StationManager.getInstance(context).updateStationList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Checks the button of the current value and stores the value of the button checked
	 */
	private void configOption(final int groupId, final int[] buttonIds, final int[] values, int current) {
		RadioGroup group = (RadioGroup) findViewById(groupId);
		// Checks the button whose value equals the stored one. If no value matches, no button in
		// the group is checked.
		for (int i = 0; i < values.length; i++) {
			if (values[i] == current)
				group.check(buttonIds[i]);
		}
		// The listener is attached after the initial check, so checking the stored button does not
		// write it back.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Preferences preferences = Preferences.getInstance(context);
				// Finds the index of the checked button and stores the value at the same index.
				for (int i = 0; i < buttonIds.length; i++) {
					if (buttonIds[i] != checkedId)
						continue;
					Log.d(LABEL, "option " + groupId + ": " + values[i]);
					// The group id picks the setter: the order group and the update group have
					// their own setters, and any other group sets the update interval.
					if (groupId == R.id.optionModes)
						preferences.setOrderMode(values[i]);
					else if (groupId == R.id.optionUpdates)
						preferences.setUpdateMode(values[i]);
					else
						preferences.setUpdateInterval(values[i]);
				}
			}
		});
	}
}
