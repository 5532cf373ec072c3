package it.torino.bike;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;

/**
 * Unlocking a bike from the station's grid, confirmed with the password
 */
public class UnlockTest extends AppHarness {

	@Test
	public void bikeTakenFromTheGridFreesItsSlot() {
		chooseCity(0);
		saveCredentials("mario.rossi", "bici2026");
		feedLocation(45.0626, 7.6781); // at Porta Nuova
		StationDetailPanel details = openUnlockableStation("101");
		// Drops earlier starts, so the next started activity is the one this touch causes.
		shadowOfApp().clearNextStartedActivities();

		touch(details.findViewById(R.id.stationStatusIcon));
		StationUnlockPanel unlock = follow("it.torino.bike.ACTION_SHOW_UNLOCK");
		GridView grid = (GridView) unlock.findViewById(R.id.unlock_grid);
		grid.performItemClick(null, 20, 0); // a hidden cell past the station's 9 slots: nothing happens
		grid.performItemClick(null, 0, 0); // slot 1 holds a bike
		Intent toLogin = nextStarted("it.torino.bike.ACTION_SHOW_UNLOCK_LOGIN");
		assertEquals("101", toLogin.getStringExtra("station_id"));
		// Grid position 0 becomes bike number 1: numbers start at 1.
		assertEquals(1, toLogin.getIntExtra("bike_number", 0));

		LoginPanel login = launch(toLogin);
		// The username is prefilled from the saved credentials.
		assertEquals("mario.rossi", ((EditText) login.findViewById(R.id.loginUsername)).getText().toString());
		((EditText) login.findViewById(R.id.loginPassword)).setText("bici2026");
		((Button) login.findViewById(R.id.login_save_button)).performClick();

		assertEquals(app.getString(R.string.RES_OK), message(nextDialog()));
		// Slot 1, the first character of the station's pattern, turns to '0' once its bike is
		// taken.
		assertEquals('0', server.stationPattern("101").charAt(0));
		assertEquals(1, server.bikesInCharge("mario.rossi"));
	}
}
