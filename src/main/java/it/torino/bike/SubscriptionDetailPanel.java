/*
 * Shows one subscription offer taken from a §-separated string in the subcription_id extra, and
 * lets the user go on to card payment or back to the subscription list. Both moves go through
 * startActivityWithProgressBar, which starts the next screen from a worker thread after a
 * one-second wait behind a progress dialog and marks the panel to be finished in onPause.
 */
package it.torino.bike;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.torino.bike.engine.PositionManager;
import it.torino.bike.engine.Preferences;
import it.torino.bike.util.Log;

public class SubscriptionDetailPanel extends Activity {

	public static final String LABEL = SubscriptionDetailPanel.class.getSimpleName();

	private Context context = this;
	private ProgressDialog progressDialog;
	private boolean changedPanel = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(LABEL, "+1) onCreate() \t" + hashCode());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription_detail);
		
		Bundle bundle = getIntent().getExtras();
		String sub = bundle.getString("subcription_id");
		// Fields 1 to 3 are name, description and total cost; field 0 is not shown, and a string
		// with fewer than four fields throws here.
		String subscription_data[] = sub.split("\u00a7");
		
		((TextView) this.findViewById(R.id.subscription_name)).setText(subscription_data[1]);
		((TextView) this.findViewById(R.id.subscription_description)).setText(subscription_data[2]);
		((TextView) this.findViewById(R.id.subscription_total_cost)).setText(subscription_data[3]);
		((TextView) this.findViewById(R.id.subscription_included_credit)).setVisibility(View.GONE);
		
		configUiControls();		
	}

	@Override
	protected void onStart() {
		Log.v(LABEL, "+2) onStart()  \t" + hashCode());
		PositionManager.getInstance(this).addReference();
		super.onStart();
		// An EXIT key in Preferences closes this panel whenever it starts.
		if (Preferences.getInstance(context).containsKey("EXIT")) {
			finish();
		}
	}

	@Override
	protected void onStop() {
		Log.v(LABEL, "-2) onStop()   \t" + hashCode());
		PositionManager.getInstance(this).removeReference();
		super.onStop();
	}

	@Override
	protected void onResume() {
		Log.v(LABEL, "+3) onResume() \t" + hashCode());
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.v(LABEL, "-3) onPause()  \t" + hashCode());
		super.onPause();
		if (changedPanel) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		Log.v(LABEL, "-1) onDestroy()\t" + hashCode());
		super.onDestroy();
	}

	/**
	 * Clicked on back device button
	 */
	@Override
	public void onBackPressed() {
		Log.d(LABEL, "going back ...");
		Intent intent = new Intent("it.torino.bike.ACTION_SHOW_SUBSCRIPTION_LIST");
		startActivityWithProgressBar(intent);
	}

	private void configUiControls() {
		ImageView btn;
		
		btn = (ImageView) findViewById(R.id.button_creditCard);
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d(LABEL, "braintree...");
				// Forwards the unsplit string rather than the parsed fields, so the payment screen
				// receives the same data this panel got.
				String subscription_array = getIntent().getExtras().getString("subcription_id");
				Intent intent = new Intent("it.torino.bike.ACTION_SHOW_BRAINTREE");
				intent.putExtra("subcription_id", subscription_array);
				startActivityWithProgressBar(intent);
			}
		});
	}

	/**
	 * The dialog stays up through the one-second sleep and the launch; changedPanel is set only
	 * after startActivity returns without an exception, and the dialog is dismissed either way.
	 */
	private void startActivityWithProgressBar(final Intent intent) {
		progressDialog = ProgressDialog.show(context, "",
				getString(R.string.wait), true, false);
		new Thread() {
			public void run() {
				try {
					sleep(1000);
					startActivity(intent);
					changedPanel = true;
				} catch (Exception e) {
					Log.e(LABEL, e.getMessage());
				}
				progressDialog.dismiss();
			}
		}.start();
	}
}// close Activity
