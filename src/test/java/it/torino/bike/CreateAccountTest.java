package it.torino.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

/**
 * J9: a new account, with its nation and province from the form's lists, gets its username
 */
public class CreateAccountTest extends AppHarness {

	private void type(Activity panel, int id, String text) {
		((EditText) panel.findViewById(id)).setText(text);
	}

	@Test
	public void newAccountGetsItsUsername() {
		chooseCity(0);
		CreazioneAppUtentePanel form = launch(new Intent("it.torino.bike.ACTION_SHOW_CREATE_USER_APP"));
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
		assertEquals("ITALY", nations.getItemAtPosition(1));
		nations.setSelection(1);
		Spinner provinces = (Spinner) form.findViewById(R.id.provence_spinner);
		waitFor("the provinces of Italy", () -> provinces.getCount() == 17);
		assertEquals("Torino", provinces.getItemAtPosition(13));
		provinces.setSelection(13);

		form.findViewById(R.id.createUserAppButton).performClick();
		AlertDialog created = nextDialog();
		assertEquals(app.getString(R.string.user_created_message).replace("{username}", "anna.bianchi"), message(created));
		assertTrue(server.hasUser("anna.bianchi"));
		assertEquals("anna.bianchi", preferences().getUsername());
		assertEquals("ruota2026", preferences().getPassword());

		clickOk(created);
		nextStarted("it.torino.bike.ACTION_SHOW_SUBSCRIPTION_LIST");
	}
}
