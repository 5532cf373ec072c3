package it.torino.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;

/**
 * The account form's checks stop a wrong form before it reaches the service
 */
public class AccountFormChecksTest extends AppHarness {

	/**
	 * Clicks create and returns the message of the next alert shown.
	 */
	private String submit(CreazioneAppUtentePanel form) {
		form.findViewById(R.id.createUserAppButton).performClick();
		return message(nextDialog());
	}

	@Test
	public void wrongFormsAreRefusedWithTheirMessage() {
		chooseCity(0);
		CreazioneAppUtentePanel form = launch(new Intent("it.torino.bike.ACTION_SHOW_CREATE_USER_APP"));
		fillAccountForm(form);

		// Each step puts the previous field right, so only the field under check is wrong.
		type(form, R.id.password2, "ruota2027");
		assertEquals(form.getString(R.string.different_password), submit(form));

		type(form, R.id.password2, "ruota2026");
		// A name of only spaces counts as missing.
		type(form, R.id.name, " ");
		assertEquals(form.getString(R.string.no_name), submit(form));

		type(form, R.id.name, "Anna");
		// One character shorter than the fiscal code fillAccountForm types.
		type(form, R.id.fiscalCode, "BNCNNA80A41L219");
		assertEquals(form.getString(R.string.error_fiscalCode), submit(form));

		// France, then Italy again: the province picked is the one shown
		Spinner nations = (Spinner) form.findViewById(R.id.state_spinner);
		Spinner provinces = (Spinner) form.findViewById(R.id.provence_spinner);
		// France has 2 provinces, Italy 17; each wait confirms that the list loaded.
		nations.setSelection(2);
		waitFor("the provinces of France", () -> provinces.getCount() == 2);
		nations.setSelection(1);
		waitFor("the provinces of Italy", () -> provinces.getCount() == 17);
		// other nations' rows come before and after Italy's: the province is still asked for
		assertEquals(form.getString(R.string.no_provence), submit(form));
		provinces.setSelection(13);
		waitFor("Torino picked", () -> "Torino".equals(form.provence.strProvincia));

		// None of the refused submits created the account.
		assertFalse(server.hasUser("anna.bianchi"));
	}
}
