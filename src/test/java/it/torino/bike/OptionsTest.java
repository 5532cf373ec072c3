/*
 * Follows the first start: with no city chosen, the launcher start sends the user to the options,
 * and back is refused there until a city is picked. Picking a city stores its id, name and
 * features in the preferences. Choosing alphabetic order then lists Torino's stations by name once
 * back returns to the main menu.
 */
package it.torino.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import it.torino.bike.engine.Preferences;

/**
 * The options, opened at the first start: the city chosen there and the list order
 */
public class OptionsTest extends AppHarness {

	@Test
	public void firstStartChoosesTheCityAndTheOrder() {
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
		Intent toOptions = nextStarted("it.torino.bike.ACTION_SHOW_OPTIONS");
		OptionsPanel options = launch(toOptions);

		Spinner cities = (Spinner) options.findViewById(R.id.cities_spinner);
		// The cities arrive from the service, so the test waits for the spinner's entries;
		// positions 1 and 2 store the cities with ids 1 and 2 below.
		waitFor("the cities", () -> cities.getCount() == 3);
		options.onBackPressed();
		assertEquals(app.getString(R.string.need_city), ShadowToast.getTextOfLatestToast());

		cities.setSelection(2);
		waitFor("Collegno stored", () -> "2".equals(preferences().get(Preferences.CITY_ID)));
		assertEquals("Collegno", preferences().get(Preferences.CITY_DES));
		// Collegno has neither the extended features nor mechanical-lock stations, while Torino
		// has both.
		assertTrue(!preferences().isExtendedEnabled() && !preferences().hasMechanicLockStations());

		cities.setSelection(1);
		waitFor("Torino stored", () -> "1".equals(preferences().get(Preferences.CITY_ID)));
		assertTrue(preferences().isExtendedEnabled() && preferences().hasMechanicLockStations());
		((RadioButton) options.findViewById(R.id.optionModeAlphabet)).performClick();
		assertEquals(Preferences.ORDER_MODE_ALPHABETIC, preferences().getOrderMode());

		options.onBackPressed();
		assertEquals(app.getString(R.string.city_stored), ShadowToast.getTextOfLatestToast());
		nextStarted("it.torino.bike.ACTION_SHOW_MAIN_MENU");

		StationListPanel list = launch(new Intent("it.torino.bike.ACTION_SHOW_STATION_LIST"));
		waitFor("Torino's stations", () -> list.getListAdapter().getCount() == 6);
		ListAdapter rows = list.getListAdapter();
		// The expected names are Torino's six stations in plain string order, which is what the
		// alphabetic mode chosen above must give.
		String[] names = { "Piazza Castello", "Piazza Statuto", "Piazza Vittorio", "Politecnico", "Porta Nuova", "Porta Susa" };
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], ((Map<?, ?>) rows.getItem(i)).get("station_name"));
	}
}
