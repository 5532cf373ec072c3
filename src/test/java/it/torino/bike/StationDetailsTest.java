/*
 * Opens station 101's details and checks its name, address, the two counts, the status text and
 * its colour. It then asks for a route, which is refused with a position-failure dialog while no
 * position is known and started once one is fed.
 */
package it.torino.bike;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import it.torino.bike.engine.StationManager;

/**
 * A station's details: counts, status and its colour; "take me here" needs the user's position
 */
public class StationDetailsTest extends AppHarness {

	private String text(StationDetailPanel panel, int id) {
		return ((TextView) panel.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsShowTheStationAndTakeMeHereNeedsAPosition() {
		chooseCity(0);
		waitFor("the stations", () -> StationManager.getInstance(app).getStation("101") != null);
		shadowOfApp().clearNextStartedActivities();

		StationDetailPanel details = launch(new Intent("it.torino.bike.ACTION_SHOW_STATION_DETAILS").putExtra("station_id", "101"));
		assertEquals("Porta Nuova", text(details, R.id.detailStationName));
		assertEquals("Corso Vittorio Emanuele II 53", text(details, R.id.detailStationAddress));
		// Green counts the bikes and grey the free places, matching the 5 and 3 that the station
		// list shows for the same station.
		assertEquals("5", text(details, R.id.detailGreenCount));
		assertEquals("3", text(details, R.id.detailGreyCount));
		TextView status = (TextView) details.findViewById(R.id.detailStationStatus);
		assertEquals("In funzione", status.getText().toString());
		// The status colour comes from the in-service colour resource and is compared as the
		// resolved integer.
		assertEquals(app.getColor(R.color.inServiceColor), status.getCurrentTextColor());

		selectMenuItem(details, StationDetailPanel.MENU_ITEM_ROUTE);
		assertEquals(app.getString(R.string.position_fail), message(nextDialog()));

		feedLocation(45.0627, 7.6781);
		selectMenuItem(details, StationDetailPanel.MENU_ITEM_ROUTE);
		nextStarted("it.torino.bike.ACTION_SHOW_STATION_ROUTE");
	}
}
