/*
 * Returns a bike to station 101. The test first takes a bike from slot 1 through the login
 * manager's lock/unlock sequence, then opens the station's unlock panel and picks that slot. The
 * lock command must be acknowledged, the polling must confirm the return, and neither the app nor
 * the server may show bikes in charge afterwards.
 */
package it.torino.bike;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.GridView;

import org.junit.Test;

import it.torino.bike.engine.LoginManager;
import it.torino.bike.engine.StationManager;

/**
 * Returning the bike in charge to a free slot of a mechanical-lock station
 */
public class ReturnBikeTest extends AppHarness {

	@Test
	public void bikeReturnedToAFreeSlotEndsTheTrip() {
		chooseCity(0);
		saveCredentials("mario.rossi", "bici2026");
		// a bike taken from slot 1 of Porta Nuova, as the unlock login does
		StationManager.getInstance(app).setCurrentStation("101");
		StationManager.getInstance(app).setCurrentPlace(1);
		LoginManager.getInstance(preferences()).startChallenge_getUserData_lock_unlock(app);
		waitFor("the bike taken", () -> "1".equals(preferences().get("unlockBikeResult")));
		// Clears the current place so that the slot for the return comes only from the grid click
		// below.
		StationManager.getInstance(app).setCurrentPlace(StationManager.NO_PLACE);

		feedLocation(45.0626, 7.6781);
		StationDetailPanel details = openUnlockableStation("101");
		shadowOfApp().clearNextStartedActivities();
		touch(details.findViewById(R.id.stationStatusIcon));
		StationUnlockPanel unlock = follow("it.torino.bike.ACTION_SHOW_UNLOCK");
		((GridView) unlock.findViewById(R.id.unlock_grid)).performItemClick(null, 0, 0); // slot 1, now free

		AlertDialog sent = nextDialog();
		assertEquals(app.getString(R.string.lock_bike_command_ok_start_polling), message(sent));
		// OK on the first dialog starts the polling, whose result arrives as the second dialog.
		clickOk(sent);
		assertEquals(app.getString(R.string.lock_bike_ok), message(nextDialog()));
		assertEquals(0, preferences().getBikesInCharge());
		assertEquals(0, server.bikesInCharge("mario.rossi"));
		assertEquals('4', server.stationPattern("101").charAt(0));
		assertEquals(3, server.tripCount("mario.rossi"));
	}
}
