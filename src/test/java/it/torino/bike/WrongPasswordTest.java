package it.torino.bike;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

/**
 * J8: a wrong password is refused by the service's challenge
 */
public class WrongPasswordTest extends AppHarness {

	@Test
	public void wrongPasswordShowsTheWrongCredentialsDialog() {
		chooseCity(0);
		LoginPanel login = launch(new Intent("it.torino.bike.ACTION_SHOW_INTRO_LOGIN"));
		((EditText) login.findViewById(R.id.loginUsername)).setText("mario.rossi");
		((EditText) login.findViewById(R.id.loginPassword)).setText("bici2025");
		((Button) login.findViewById(R.id.login_save_button)).performClick();

		assertEquals(app.getString(R.string.wrong_credentials), message(nextDialog()));
		assertEquals(View.GONE, login.findViewById(R.id.login_logoutButton).getVisibility());
		assertEquals("", preferences().getPassword());
		assertEquals(null, shadowOfApp().getNextStartedActivity());
	}
}
