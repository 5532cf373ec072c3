/*
 * Logs in with a city chosen and checks that the user data panel shows the account as the server
 * holds it. It then reopens the login panel, sees the user still logged in and logs out, after
 * which the password field is back and the stored username is empty.
 */
package it.torino.bike;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

/**
 * Login with the user's data shown, then logout
 */
public class LoginTest extends AppHarness {

	private String text(UserDataPanel panel, int id) {
		return ((TextView) panel.findViewById(id)).getText().toString();
	}

	@Test
	public void loginShowsTheUserDataAndLogoutForgetsTheUser() {
		chooseCity(0);
		LoginPanel login = launch(new Intent("it.torino.bike.ACTION_SHOW_INTRO_LOGIN"));
		assertEquals("Torino", ((TextView) login.findViewById(R.id.login_city)).getText().toString());
		logIn(login, "mario.rossi", "bici2026");

		UserDataPanel userData = follow("it.torino.bike.ACTION_SHOW_USERDATA");
		assertEquals("Mario Rossi", text(userData, R.id.name_lastname));
		assertEquals("mario.rossi", text(userData, R.id.username));
		assertEquals("TO123456", text(userData, R.id.cardNumber));
		// The credit is shown with two decimals followed by the currency resource string.
		assertEquals("12.50" + app.getString(R.string.currency), text(userData, R.id.credit));
		assertEquals("0", text(userData, R.id.user_bikes_owned));
		assertEquals("Abbonamento annuale", text(userData, R.id.user_subscription));
		assertEquals("31/12/2027 23:59:59", text(userData, R.id.expireDate));

		// A second login panel, launched while logged in, shows the username and a logout button
		// instead of the password field.
		LoginPanel again = launch(new Intent("it.torino.bike.ACTION_SHOW_INTRO_LOGIN"));
		assertEquals("mario.rossi", ((TextView) again.findViewById(R.id.loginUsername2)).getText().toString());
		((Button) again.findViewById(R.id.login_logoutButton)).performClick();
		assertEquals(View.GONE, again.findViewById(R.id.login_logoutButton).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.loginPassword).getVisibility());
		assertEquals("", preferences().getUsername());
	}
}
