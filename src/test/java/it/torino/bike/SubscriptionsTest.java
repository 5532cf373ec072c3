package it.torino.bike;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;

/**
 * The city's subscriptions, one in detail, and paying it by card: the billing stand-in answers unpaid
 */
public class SubscriptionsTest extends AppHarness {

	@Test
	public void subscriptionsAreListedAndCardPaymentAnswersUnpaid() {
		chooseCity(0);
		saveCredentials("mario.rossi", "bici2026");
		SubscriptionListPanel list = launch(new Intent("it.torino.bike.ACTION_SHOW_SUBSCRIPTION_LIST"));
		// The adapter stays null until the subscriptions answer arrives.
		waitFor("the subscriptions", () -> list.getListAdapter() != null);
		assertEquals(3, list.getListAdapter().getCount());
		// Row 0's name is read under the row key "itemSubscriptionName".
		assertEquals("Abbonamento annuale", ((Map<?, ?>) list.getListAdapter().getItem(0)).get("itemSubscriptionName"));

		shadowOf(list.getListView()).performItemClick(0);
		SubscriptionDetailPanel detail = follow("it.torino.bike.ACTION_SHOW_SUBSCRIPTION_DETAILS");
		assertEquals("Abbonamento annuale", ((TextView) detail.findViewById(R.id.subscription_name)).getText().toString());
		// The total cost is shown with two decimals.
		assertEquals("36.00", ((TextView) detail.findViewById(R.id.subscription_total_cost)).getText().toString());

		detail.findViewById(R.id.button_creditCard).performClick();
		follow("it.torino.bike.ACTION_SHOW_BRAINTREE");
		AlertDialog answer = nextDialog();
		assertEquals(app.getString(R.string.transaction_result), message(answer));
		// Its OK button goes back to the subscription list.
		clickOk(answer);
		nextStarted("it.torino.bike.ACTION_SHOW_SUBSCRIPTION_LIST");
	}
}
