/*
 * Launches the main menu as the launcher does and checks that the city list arrives in the
 * preferences. It then checks that each menu button starts the expected panel, that the help
 * number opens the dialer and that the exit button finishes the menu.
 */
package it.torino.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;

import it.torino.bike.engine.Preferences;

/**
 * The main menu, started as the launcher does, with the city list from the service
 */
public class MainMenuTest extends AppHarness {

	@Test
	public void mainMenuGetsTheCitiesAndOpensThePanels() {
		chooseCity(0);
		// Drops the activities started so far, so each nextStarted below sees only what its own
		// button started.
		shadowOfApp().clearNextStartedActivities();

		IntroPanel intro = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
		waitFor("the city list", () -> preferences().getInteger(Preferences.CITY_NUM) == 2);
		assertEquals("Torino", preferences().get("CITY_DES0"));
		assertEquals("Collegno", preferences().get("CITY_DES1"));

		((Button) intro.findViewById(R.id.intro_station_button)).performClick();
		nextStarted("it.torino.bike.ACTION_SHOW_STATION_LIST");
		((Button) intro.findViewById(R.id.intro_map_button)).performClick();
		nextStarted("it.torino.bike.ACTION_SHOW_STATION_MAP");
		((Button) intro.findViewById(R.id.intro_login_button)).performClick();
		nextStarted("it.torino.bike.ACTION_SHOW_INTRO_LOGIN");
		intro.findViewById(R.id.help_number).performClick();
		assertEquals("tel:800000000", nextStarted("android.intent.action.DIAL").getDataString());

		((Button) intro.findViewById(R.id.exit)).performClick();
		assertTrue(intro.isFinishing());
		// Exit leaves an EXIT key in the preferences as well as finishing the activity.
		assertTrue(preferences().containsKey("EXIT"));
	}
}
