package it.torino.bike;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import it.torino.bike.ui.DialogManager;
import it.torino.bike.util.Log;

/**
 * Stand-in for the Braintree payment screen (billing, which is not rebuilt here).
 * It shows the chosen subscription with its cost and always answers that no payment was made,
 * then goes back to the subscription list.
 */
public class BraintreeActivity extends Activity {
	public static final String LABEL = BraintreeActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(LABEL, "+1) onCreate() \t" + hashCode());
		super.onCreate(savedInstanceState);

		// id§title§descr§cost§...
		String[] subscription = getIntent().getStringExtra("subcription_id").split("\u00a7");
		String title = subscription[1] + ": " + subscription[3] + " " + getString(R.string.currency);
		Log.d(LABEL, "unpaid: " + title);
		DialogManager.createDialog(this, title, getString(R.string.transaction_result), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent("it.torino.bike.ACTION_SHOW_SUBSCRIPTION_LIST"));
				finish();
			}
		});
	}
}
