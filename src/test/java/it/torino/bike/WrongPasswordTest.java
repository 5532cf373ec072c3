package it.torino.bike;

import static org.junit.Assert.assertEquals;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * A wrong password is refused by the service's challenge, and a login the service does not
 * answer runs out of time; neither opens the user's data
 */
public class WrongPasswordTest extends AppHarness {

	@Test
	public void wrongPasswordShowsTheWrongCredentialsDialog() {
		chooseCity(0);
		LoginPanel login = launch(new Intent("it.torino.bike.ACTION_SHOW_INTRO_LOGIN"));
		// With no listener on the proxy port, the login ends in the time-out dialog.
		System.setProperty("http.proxyPort", String.valueOf(closedPort()));
		logIn(login, "mario.rossi", "bici2026");
		assertEquals(app.getString(R.string.network_error_time_out), message(nextDialog()));
		// The progress dialog must be closed before the next login starts.
		waitFor("the wait over", () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertEquals(null, shadowOfApp().getNextStartedActivity());

		// The proxy port points back to the server, so the second login reaches it.
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		logIn(login, "mario.rossi", "bici2025");

		assertEquals(app.getString(R.string.wrong_credentials), message(nextDialog()));
		assertEquals(View.GONE, login.findViewById(R.id.login_logoutButton).getVisibility());
		// The refused password is not kept, and no activity is started.
		assertEquals("", preferences().getPassword());
		assertEquals(null, shadowOfApp().getNextStartedActivity());
	}
}
