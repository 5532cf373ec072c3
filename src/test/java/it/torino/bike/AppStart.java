package it.torino.bike;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;

import it.torino.bike.engine.Preferences;

/**
 * The start (not part of the test run): the stand-in server, then the app launched as the launcher does;
 * prints the main menu and the cities received. Run with: mvn -q test -Dtest=AppStart
 */
public class AppStart extends AppHarness {

	/**
	 * Walks the view tree depth first and prints each visible Button's text; hidden buttons are
	 * skipped.
	 */
	private void printButtons(View view) {
		if (view instanceof Button && view.getVisibility() == View.VISIBLE)
			System.out.println("  [" + ((Button) view).getText() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printButtons(((ViewGroup) view).getChildAt(i));
	}

	@Test
	public void start() {
		System.out.println("Stand-in server on 127.0.0.1:" + server.getPort());
		IntroPanel intro = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
		// Waits for at least one city, stored as CITY_ID0.., CITY_DES0.. with CITY_NUM as their
		// count.
		waitFor("the city list", () -> preferences().getInteger(Preferences.CITY_NUM) > 0);

		System.out.println(intro.getString(R.string.app_name) + ", main menu:");
		printButtons(intro.getWindow().getDecorView());
		System.out.println("Cities received:");
		for (int i = 0; i < preferences().getInteger(Preferences.CITY_NUM); i++)
			System.out.println("  " + preferences().get("CITY_ID" + i) + " " + preferences().get("CITY_DES" + i));
	}
}
