package it.torino.bike.engine;

import android.content.Context;
import android.content.Intent;

import it.torino.bike.interfaces.CityRequestHandler;
import it.torino.bike.objects.City;
import it.torino.bike.util.Log;

/**
 * This class is used to store all the data about the supported cities into the
 * application preferences.
 */
public class CityManager implements CityRequestHandler {

	public static final String CITY_EXTENDED = "CITY_EXTENDED";
	public static final String CITY_ID = "CITY_ID";
	public static final String CITY_MECHANICLOCK = "CITY_MECHANICLOCK"; // mechanic lock parameter
	public static final String CITY_DES = "CITY_DES"; // city destription

	private static String LABEL = CityManager.class.getSimpleName();

	private Preferences preferences;
	private Context context;

	public CityManager(Context context) {
		this.preferences = Preferences.getInstance(context);
		this.context = context;
	}

	/**
	 * This method is called when the operation is done.
	 * 
	 * @param cities
	 *            is an array containing all cities.
	 */
	@Override
	public void setCities(City[] cities) {
		// Feature flags are only ever switched on here. A city without the flag leaves any earlier
		// value unchanged.
		Log.d(LABEL, "setCities");
		// Each city is stored under indexed keys, e.g. the third city's id goes to "CITY_ID2". The
		// un-indexed CITY_ID key holds the selected city and is compared below.
		for (int i = 0; i < cities.length; i++) {
			City city = cities[i];
			preferences.set(CITY_DES + i, city.name);
			preferences.set(CITY_ID + i, city.id);
			preferences.set(CITY_EXTENDED + i, city.extended);
			preferences.set(CITY_MECHANICLOCK + i, city.mechaniclock);

			// look for the supported city
			if (city.id.equalsIgnoreCase(preferences.get(CITY_ID)) && city.extended.equalsIgnoreCase("1")) {
				preferences.extendedEnabled(true);
				Log.d(LABEL, "extendedEnabled for city " + city.name);
			}
			// look for the supported city
			if (city.id.equalsIgnoreCase(preferences.get(CITY_ID)) && city.mechaniclock.equalsIgnoreCase("1")) {
				preferences.mechanickLockStations(true);
				Log.d(LABEL, "mechanickLockStations for city " + city.name);
			}

			// look for the accountCreation Mode(if the Sms key is '1') only set the status of the sms
			if(city.id.equalsIgnoreCase(preferences.get(CITY_ID)) && city.accountCreationMode.equalsIgnoreCase("1")){
				preferences.userAccountCreationModeSMS(true);		
				Log.d(LABEL, "setAccountCreationModeSMS for city "+city.name);
			}

			if (city.id.equalsIgnoreCase(preferences.get(CITY_ID)))
				preferences.set(CITY_DES, city.name);
		}
		// Written after all per-city keys and just before the broadcast. Readers use indexes 0 to
		// CITY_NUM-1, and entries from a longer earlier list are not removed.
		preferences.set("CITY_NUM", cities.length);
		// sending broadcast intent
		context.sendBroadcast(new Intent("it.torino.bike.ACTION_CITY_UPDATE"));
	}
}
