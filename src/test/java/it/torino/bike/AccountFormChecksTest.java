package it.torino.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

/**
 * J9: the account form's checks stop a wrong form before it reaches the service
 */
public class AccountFormChecksTest extends AppHarness {

	@Test
	public void wrongFormsAreRefusedWithTheirMessage() {
		chooseCity(0);
		CreazioneAppUtentePanel form = launch(new Intent("it.torino.bike.ACTION_SHOW_CREATE_USER_APP"));
		type(form, R.id.name, "Anna");
		type(form, R.id.lastname, "Bianchi");
		type(form, R.id.password, "ruota2026");
		type(form, R.id.password2, "ruota2027");
		type(form, R.id.mobile_phone, "3331234567");
		type(form, R.id.email, "anna.bianchi@example.org");
		type(form, R.id.city, "Torino");
		type(form, R.id.address, "Via Roma 1");
		type(form, R.id.fiscalCode, "BNCNNA80A41L219");
		((CheckBox) form.findViewById(R.id.checkBox_accept)).setChecked(true);
		((Spinner) form.findViewById(R.id.state_spinner)).setSelection(1); // Italia
		waitFor("the provinces of Italy", () -> ((Spinner) form.findViewById(R.id.provence_spinner)).getCount() == 17);
		((Spinner) form.findViewById(R.id.provence_spinner)).setSelection(13); // Torino

		assertEquals(form.getString(R.string.different_password), submit(form));

		type(form, R.id.password2, "ruota2026");
		type(form, R.id.name, " ");
		assertEquals(form.getString(R.string.no_name), submit(form));

		type(form, R.id.name, "Anna");
		assertEquals(form.getString(R.string.error_fiscalCode), submit(form));

		assertFalse(server.hasUser("anna.bianchi"));
	}

	private void type(Activity panel, int id, String text) {
		((EditText) panel.findViewById(id)).setText(text);
	}

	private String submit(Activity panel) {
		panel.findViewById(R.id.createUserAppButton).performClick();
		return message(nextDialog());
	}
}
