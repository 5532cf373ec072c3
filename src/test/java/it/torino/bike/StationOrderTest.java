/*
 * Checks the station manager's list in each order mode, for the stations in service only and for
 * the full set. The station list must have arrived and a position at Porta Nuova must be fed
 * first. Proximity must ascend by distance, bikes and places must descend by count, names must
 * ascend strictly, and NE2SW must descend by latitude.
 */
package it.torino.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Vector;

import org.junit.Test;

import it.torino.bike.engine.Preferences;
import it.torino.bike.engine.StationManager;
import it.torino.bike.objects.Station;

/**
 * The station list's orders and its status filter
 */
public class StationOrderTest extends AppHarness {

	/**
	 * The stations in service, or every status up to "planned", in each order
	 */
	private void assertOrdered(StationManager manager, boolean full) {
		Vector<Station> list = manager.getStationList(Preferences.ORDER_MODE_PROXIMITY, full);
		// Ties pass, so stations at an equal distance may come in either order.
		for (int i = 1; i < list.size(); i++)
			assertTrue(list.get(i - 1).distance <= list.get(i).distance);

		list = manager.getStationList(Preferences.ORDER_MODE_BIKES, full);
		for (int i = 1; i < list.size(); i++)
			assertTrue(list.get(i - 1).bikes >= list.get(i).bikes);

		list = manager.getStationList(Preferences.ORDER_MODE_PLACES, full);
		for (int i = 1; i < list.size(); i++)
			assertTrue(list.get(i - 1).empty >= list.get(i).empty);

		list = manager.getStationList(Preferences.ORDER_MODE_ALPHABETIC, full);
		// Strictly less, so two stations with the same name would fail the check.
		for (int i = 1; i < list.size(); i++)
			assertTrue(list.get(i - 1).name.compareTo(list.get(i).name) < 0);
	}

	@Test
	public void stationsAreOrderedByEachModeAndFilteredByStatus() {
		chooseCity(0);
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
		StationManager manager = StationManager.getInstance(app);
		waitFor("the stations", () -> manager.getStation("108") != null);
		feedLocation(45.0626, 7.6781); // at Porta Nuova

		assertEquals("Porta Nuova", manager.getStationList(Preferences.ORDER_MODE_PROXIMITY, false).get(0).name);
		// Piazza Statuto has the most available bikes among the stations in service.
		assertEquals("Piazza Statuto", manager.getStationList(Preferences.ORDER_MODE_BIKES, false).get(0).name);
		assertOrdered(manager, false);
		assertOrdered(manager, true);

		// in service only, or every status up to "planned", north to south on the map
		Vector<Station> list = manager.getStationList(Preferences.ORDER_MODE_ALPHABETIC, false);
		// Six stations in service out of eight; the other two appear only in the full list.
		assertEquals(6, list.size());
		for (Station station : list)
			assertEquals(Station.STATUS_IN_SERVICE, station.status);
		list = manager.getStationList(Preferences.ORDER_MODE_NE2SW, true);
		assertEquals(8, list.size());
		for (int i = 1; i < list.size(); i++)
			assertTrue(list.get(i - 1).latitude >= list.get(i).latitude);
	}
}
