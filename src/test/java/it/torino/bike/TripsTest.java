package it.torino.bike;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;

/**
 * The user's trips, one in detail
 */
public class TripsTest extends AppHarness {

	private String text(TourDetailPanel panel, int id) {
		return ((TextView) panel.findViewById(id)).getText().toString();
	}

	@Test
	public void tripsAreListedWithTheirDetails() {
		chooseCity(0);
		saveCredentials("mario.rossi", "bici2026");
		TourListPanel list = launch(new Intent("it.torino.bike.ACTION_SHOW_TOUR_LIST"));
		// The adapter stays null until the trips answer arrives.
		waitFor("the trips", () -> list.getListAdapter() != null);
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals("Porta Nuova", ((Map<?, ?>) list.getListAdapter().getItem(0)).get("itemStationName"));

		shadowOf(list.getListView()).performItemClick(0);
		TourDetailPanel detail = follow("it.torino.bike.ACTION_SHOW_TOUR_DETAILS");
		assertEquals("Porta Nuova", text(detail, R.id.pickup_station));
		assertEquals("Piazza Castello", text(detail, R.id.return_staton));
		// The time is shown in whole minutes followed by the unit string.
		assertEquals("17 " + app.getString(R.string.minutes), text(detail, R.id.time_value));

		// a user with a single trip: the answer LoginManager stores holds one record
		preferences().set("tourListResult", "1003§01/04/2026 09:00§01/04/2026 09:20§Porta Susa§Lingotto§20§0.00");
		// The broadcast, with an empty message, makes the list reload from the stored answer.
		app.sendBroadcast(new Intent("it.torino.bike.MESSAGES_TOUR_LIST_PANEL").putExtra("it.torino.bike.MESSAGE_TOUR_LIST", ""));
		// A single record, with no record separator, must still give one row.
		waitFor("the single trip", () -> list.getListAdapter().getCount() == 1);
		assertEquals("Porta Susa", ((Map<?, ?>) list.getListAdapter().getItem(0)).get("itemStationName"));
	}
}
