/*
 * Opens the station list from the main menu with a position fed next to Porta Nuova and checks the
 * rows: nearest first, with name, address, counts and a distance in metres or kilometres. A
 * refresh must replace the station objects. A newer network fix must stay the best position after
 * the GPS position is read again, and a row click opens that station's details.
 */
package it.torino.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;

import java.util.Map;

import org.junit.Test;

import it.torino.bike.engine.PositionManager;
import it.torino.bike.engine.StationManager;
import it.torino.bike.objects.Station;

/**
 * The station list, nearest first, refreshed, a row opening the station's details
 */
public class StationListTest extends AppHarness {

	/**
	 * Reads one column of a list row; the adapter's items are maps keyed by column name.
	 */
	private String row(StationListPanel list, int i, String key) {
		return (String) ((Map<?, ?>) list.getListAdapter().getItem(i)).get(key);
	}

	@Test
	public void listOrdersByDistanceRefreshesAndOpensDetails() {
		chooseCity(0);
		IntroPanel intro = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
		shadowOfApp().clearNextStartedActivities();
		feedLocation(45.0627, 7.6781); // 22 m from Porta Nuova

		((Button) intro.findViewById(R.id.intro_station_button)).performClick();
		StationListPanel list = follow("it.torino.bike.ACTION_SHOW_STATION_LIST");
		waitFor("Torino's stations", () -> list.getListAdapter().getCount() == 6);
		assertEquals("Porta Nuova", row(list, 0, "station_name"));
		assertEquals("Corso Vittorio Emanuele II 53", row(list, 0, "station_address"));
		assertEquals("5", row(list, 0, "count_bike_available"));
		assertEquals("3", row(list, 0, "count_place_available"));
		// Under a kilometre the distance shows one decimal and ' m', with either decimal separator
		// accepted; the row's text is the failure message.
		assertTrue(row(list, 0, "station_distance"), row(list, 0, "station_distance").matches("2\\d[.,]\\d m"));
		assertTrue(row(list, 1, "station_distance").endsWith(" km"));

		StationManager stations = StationManager.getInstance(app);
		Station before = stations.getStation("101");
		selectMenuItem(list, StationListPanel.MENU_ITEM_REFRESH);
		// A reload shows as a different Station object under the same id, so the wait compares
		// identity with the object held before.
		waitFor("the stations reloaded", () -> stations.getStation("101") != null && stations.getStation("101") != before);
		assertNotSame(before, stations.getStation("101"));

		// ten minutes on, a network fix: the GPS fix read again is stale and leaves it the best position
		Location network = new Location(LocationManager.NETWORK_PROVIDER);
		network.setLatitude(45.0712);
		network.setLongitude(7.6855);
		// Timestamped ten minutes ahead, so the network fix is newer than the GPS fix.
		network.setTime(System.currentTimeMillis() + 10 * 60 * 1000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(network);
		PositionManager positions = PositionManager.getInstance(app);
		waitFor("the network fix", () -> positions.getBestPosition().latitude == 45.0712);
		positions.getGpsPosition();
		assertEquals(45.0712, positions.getBestPosition().latitude, 1e-6);

		// Row 0 is still Porta Nuova, id 101.
		shadowOf(list.getListView()).performItemClick(0);
		assertEquals("101", nextStarted("it.torino.bike.ACTION_SHOW_STATION_DETAILS").getStringExtra("station_id"));
	}
}
