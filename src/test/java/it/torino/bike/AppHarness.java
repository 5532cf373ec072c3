package it.torino.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import it.torino.bike.engine.Preferences;
import it.torino.bike.engine.TurinBikeService;
import stubs.StubServer;

/**
 * Runs the app as it joins itself: the stand-in server started in-process and reached through
 * the JVM's proxy setting, each panel built from the intent the code sends, resolved through the manifest.
 * The app's singletons keep the first Context they see: one test a class (each class runs in its own JVM).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	/**
	 * Upper bound in ms (45 s) of every waitFor before the test fails.
	 */
	protected static final long WAIT = 45000;

	protected StubServer server;
	protected Application app;
	/**
	 * Index into the shown dialogs: everything before it was already returned or skipped, so each
	 * nextDialog gives a newer alert.
	 */
	private int dialogsSeen = 0;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = StubServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * A port of this machine where nothing listens: set as the proxy's, the service is out of reach
	 */
	protected int closedPort() {
		// Port 0 lets the system pick a free port; the socket closes when the try ends, so nothing
		// listens there afterwards.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	protected org.robolectric.shadows.ShadowApplication shadowOfApp() {
		return shadowOf(app);
	}

	protected Preferences preferences() {
		return Preferences.getInstance(app);
	}

	/**
	 * Builds, starts and shows the activity the manifest gives for the intent
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Intent intent) {
		// Resolved through the manifest's intent filters, so a wrong action or a missing filter
		// fails here.
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity for " + intent, info);
		try {
			Class<T> panel = (Class<T>) Class.forName(info.activityInfo.name);
			// setup() runs create, start and resume, and makes the panel visible.
			return Robolectric.buildActivity(panel, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits for the next activity the app starts and checks its action
	 */
	protected Intent nextStarted(String action) {
		final Intent[] started = new Intent[1];
		// getNextStartedActivity consumes the intent, so each call sees the next one; the array
		// carries it out of the lambda.
		waitFor("an activity started", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(action, started[0].getAction());
		return started[0];
	}

	/**
	 * Opens the panel of the next activity the app starts
	 */
	protected <T extends Activity> T follow(String action) {
		return launch(nextStarted(action));
	}

	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + WAIT;
		while (true) {
			// Runs the tasks posted to the main thread before each check, so callbacks from the
			// app's other threads land.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Checked after the condition, so a condition met on the last try still passes.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				// A short pause lets other threads progress between checks.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Waits for the next alert (not a progress dialog) the app shows
	 */
	protected AlertDialog nextDialog() {
		final AlertDialog[] dialog = new AlertDialog[1];
		waitFor("a dialog", () -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (; dialogsSeen < shown.size(); dialogsSeen++) {
				Dialog d = shown.get(dialogsSeen);
				// ProgressDialog extends AlertDialog, so it is excluded explicitly; progress
				// dialogs are skipped for good.
				if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
					dialog[0] = (AlertDialog) d;
					// The return skips the loop's own increment, so the dialog found is counted
					// here.
					dialogsSeen++;
					return true;
				}
			}
			return false;
		});
		return dialog[0];
	}

	protected String message(AlertDialog dialog) {
		// The message is a CharSequence; String.valueOf turns a null one into "null".
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	protected void clickOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Selects an item of the panel's options menu as the platform does: the item's own listener, then the panel
	 */
	protected void selectMenuItem(Activity panel, int id) {
		RoboMenu menu = new RoboMenu(panel);
		panel.onCreateOptionsMenu(menu);
		RoboMenuItem item = (RoboMenuItem) menu.findItem(id);
		assertNotNull("no menu item " + id, item);
		item.click();
		panel.onOptionsItemSelected(item);
	}

	/**
	 * Feeds a GPS fix to the platform's location manager
	 */
	protected void feedLocation(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		// Current time: PositionManager drops a GPS fix that is older than its best one by more
		// than two minutes.
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
		// Delivers the fix to the listeners on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void type(Activity panel, int id, String text) {
		((EditText) panel.findViewById(id)).setText(text);
	}

	/**
	 * Fills the account form as a user does, nation and province (Italy, Torino) from its lists
	 */
	protected void fillAccountForm(CreazioneAppUtentePanel form) {
		type(form, R.id.name, "Anna");
		type(form, R.id.lastname, "Bianchi");
		type(form, R.id.password, "ruota2026");
		type(form, R.id.password2, "ruota2026");
		type(form, R.id.mobile_phone, "3331234567");
		type(form, R.id.email, "anna.bianchi@example.org");
		type(form, R.id.city, "Torino");
		type(form, R.id.address, "Via Roma 1");
		type(form, R.id.fiscalCode, "BNCNNA80A41L219K");
		((CheckBox) form.findViewById(R.id.checkBox_accept)).setChecked(true);
		Spinner nations = (Spinner) form.findViewById(R.id.state_spinner);
		// Italy is expected at position 1; the tests select the nation by index.
		assertEquals("ITALY", nations.getItemAtPosition(1));
		nations.setSelection(1);
		Spinner provinces = (Spinner) form.findViewById(R.id.provence_spinner);
		// The provinces load after the nation changes: 17 rows, with Torino at 13.
		waitFor("the provinces of Italy", () -> provinces.getCount() == 17);
		assertEquals("Torino", provinces.getItemAtPosition(13));
		provinces.setSelection(13);
	}

	/**
	 * The credentials as the login panel stores them
	 */
	protected void saveCredentials(String username, String password) {
		preferences().setUsername(username);
		preferences().setPassword(password);
		preferences().resetPasswordCount();
	}

	/**
	 * Logs in on the login panel as a user does: the credentials typed, then the login button
	 */
	protected void logIn(LoginPanel login, String username, String password) {
		((EditText) login.findViewById(R.id.loginUsername)).setText(username);
		((EditText) login.findViewById(R.id.loginPassword)).setText(password);
		((Button) login.findViewById(R.id.login_save_button)).performClick();
	}

	/**
	 * The image a panel set from a drawable
	 */
	protected int imageOf(ImageView view) {
		// Works only for a BitmapDrawable; the id is the resource Robolectric recorded when it
		// decoded the bitmap.
		return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	/**
	 * Opens a station's details, waits for the station and the user's data refreshed (its progress dialog)
	 * and for its unlock icon to allow unlocking
	 */
	protected StationDetailPanel openUnlockableStation(String stationId) {
		StationDetailPanel details = launch(new Intent("it.torino.bike.ACTION_SHOW_STATION_DETAILS").putExtra("station_id", stationId));
		ImageView icon = (ImageView) details.findViewById(R.id.stationStatusIcon);
		// The latest dialog is the refresh's progress dialog; both conditions must hold together.
		waitFor("the refresh and the unlock icon", () -> !ShadowDialog.getLatestDialog().isShowing() && imageOf(icon) == R.drawable.unlock);
		return details;
	}

	/**
	 * Touches a view as a finger does
	 */
	protected void touch(View view) {
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN, at (1, 1); no ACTION_UP follows.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	/**
	 * Chooses a city as a user does: the city list from the service, then the options panel
	 */
	protected void chooseCity(int index) {
		TurinBikeService.getInstance().retriveCityList(app);
		// CITY_NUM above zero means the list has been stored.
		waitFor("the city list", () -> preferences().getInteger(Preferences.CITY_NUM) > 0);
		// with no city stored the spinner's first item asks to choose one
		int first = (preferences().get(Preferences.CITY_ID) == null ? 1 : 0);
		OptionsPanel options = launch(new Intent("it.torino.bike.ACTION_SHOW_OPTIONS"));
		((Spinner) options.findViewById(R.id.cities_spinner)).setSelection(first + index);
		// Waits until the city at that index is the stored one.
		waitFor("the city stored", () -> preferences().get("CITY_ID" + index).equals(preferences().get(Preferences.CITY_ID)));
	}
}
