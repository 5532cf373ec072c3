package it.torino.bike;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

import it.torino.bike.engine.StationManager;

/**
 * The station details' unlock rules: near, in service, extended functions, a subscription
 */
public class UnlockRulesTest extends AppHarness {
	/**
	 * The two users differ in the card and subscription fields. USER_WITHOUT_CARD must give
	 * no_subscriptions.
	 */
	private static final String USER_WITH_CARD = "Mario;Rossi;12.50;TO123456;0;1;31/12/2027 23:59:59;Abbonamento annuale";
	private static final String USER_WITHOUT_CARD = "Anna;Bianchi;-1;-1;0;1;01/01/1970 00:00:00;Nessuno";

	private String touchUnlock(String stationId) {
		StationDetailPanel details = launch(new Intent("it.torino.bike.ACTION_SHOW_STATION_DETAILS").putExtra("station_id", stationId));
		touch(details.findViewById(R.id.stationStatusIcon));
		return message(nextDialog());
	}

	private void moveTo(double latitude, double longitude, String stationId) {
		feedLocation(latitude, longitude);
		// Waits until the station's distance is under 0.1, so the checks run against the new
		// position.
		waitFor("the user at " + stationId, () -> StationManager.getInstance(app).getStation(stationId).distance < 0.1);
	}

	@Test
	public void unlockNeedsANearStationInServiceExtendedFunctionsAndASubscription() {
		chooseCity(0);
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
		waitFor("the stations", () -> StationManager.getInstance(app).getStation("108") != null);
		shadowOfApp().clearNextStartedActivities();
		preferences().setUserData(USER_WITH_CARD);
		moveTo(45.0626, 7.6781, "101");

		StationDetailPanel details = launch(new Intent("it.torino.bike.ACTION_SHOW_STATION_DETAILS").putExtra("station_id", "101"));
		touch(details.findViewById(R.id.stationStatusIcon));
		// With every condition met, the touch starts the unlock panel.
		nextStarted("it.torino.bike.ACTION_SHOW_UNLOCK");

		preferences().setUserData(USER_WITHOUT_CARD);
		// The subscription check fails even at an in-service station nearby.
		assertEquals(app.getString(R.string.unlock_error_no_subscriptions), touchUnlock("101"));

		preferences().setUserData(USER_WITH_CARD);
		preferences().extendedEnabled(false);
		assertEquals(app.getString(R.string.unlock_error_no_extended_function), touchUnlock("101"));

		preferences().extendedEnabled(true);
		moveTo(45.0556, 7.6842, "106"); // Valentino, in maintenance
		// Valentino is near but in maintenance, so the status check answers.
		assertEquals(app.getString(R.string.unlock_error_not_in_service), touchUnlock("106"));
		// From Valentino, Porta Nuova is now too far, so the distance check answers.
		assertEquals(app.getString(R.string.unlock_error_distance), touchUnlock("101"));
	}
}
