package it.torino.bike;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

import it.torino.bike.engine.StationManager;

/**
 * An unlock the service refuses shows its code's message and takes no bike
 */
public class UnlockRefusedTest extends AppHarness {

	@Test
	public void bikeOfAnotherCityIsRefusedWithItsMessage() {
		chooseCity(0);
		saveCredentials("mario.rossi", "bici2026");
		// The slot pattern is kept so the refusal can be shown to leave the station as it was.
		String pattern = server.stationPattern("201");
		StationManager.getInstance(app).setCurrentStation("201"); // Collegno Centro, as its details set it

		LoginPanel login = launch(new Intent("it.torino.bike.ACTION_SHOW_UNLOCK_LOGIN").putExtra("station_id", "201").putExtra("bike_number", 1));
		((EditText) login.findViewById(R.id.loginPassword)).setText("bici2026");
		((Button) login.findViewById(R.id.login_save_button)).performClick();

		assertEquals(app.getString(R.string.RES_NOT_ALLOWED_FOR_THIS_CITY), message(nextDialog()));
		// After the refusal the button is enabled again, so the user can retry.
		assertEquals(true, login.findViewById(R.id.login_save_button).isEnabled());
		assertEquals(pattern, server.stationPattern("201"));
		// No bike is charged to the user.
		assertEquals(0, server.bikesInCharge("mario.rossi"));
	}
}
