/*
 * Drives the account form through to the server: the create button must register the user, store
 * its credentials in the preferences and answer with a dialog. The OK of that dialog opens the
 * subscription list.
 */
package it.torino.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;

/**
 * A new account, with its nation and province from the form's lists, gets its username
 */
public class CreateAccountTest extends AppHarness {

	@Test
	public void newAccountGetsItsUsername() {
		chooseCity(0);
		CreazioneAppUtentePanel form = launch(new Intent("it.torino.bike.ACTION_SHOW_CREATE_USER_APP"));
		fillAccountForm(form);

		form.findViewById(R.id.createUserAppButton).performClick();
		AlertDialog created = nextDialog();
		// The dialog text is the resource message with its {username} placeholder filled by the
		// created name.
		assertEquals(app.getString(R.string.user_created_message).replace("{username}", "anna.bianchi"), message(created));
		assertTrue(server.hasUser("anna.bianchi"));
		assertEquals("anna.bianchi", preferences().getUsername());
		assertEquals("ruota2026", preferences().getPassword());

		clickOk(created);
		nextStarted("it.torino.bike.ACTION_SHOW_SUBSCRIPTION_LIST");
	}
}
