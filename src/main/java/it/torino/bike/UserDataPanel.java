/*
 * Shows the user's stored account data in a read-only screen and goes back to the main menu on
 * back. onCreate inflates the layout and fills the text views from the array returned by
 * Preferences.getUserData. It hides the credit row for the app named Mobike and hides the expiry
 * row for the 1970 placeholder date. onStart and onStop keep PositionManager's reference count
 * paired, and onBackPressed sets a flag that onPause uses to finish the activity.
 */
package it.torino.bike;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.torino.bike.engine.PositionManager;
import it.torino.bike.engine.Preferences;
import it.torino.bike.ui.DialogManager;
import it.torino.bike.util.Log;

public class UserDataPanel extends Activity {

	public static final String LABEL = UserDataPanel.class.getSimpleName();

	private Context context = this;

	/**
	 * Set only by onBackPressed; onPause reads it to finish this instance once another panel has
	 * been started.
	 */
	private boolean changedPanel = false; // change selector to handle panel
											// transitions

	// shared preferences handler (session management)
	private Preferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(LABEL, "+1) onCreate() \t" + hashCode());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_data);
		configUiControls();
		showUserData();
	}

	/**
	 * it shows the user data
	 */
	private void showUserData() {

		TextView name         = (TextView) findViewById(R.id.name_lastname);
		TextView cardNumber   = (TextView) findViewById(R.id.cardNumber);
		TextView expireDateField = (TextView) findViewById(R.id.expireDate);
		TextView expireDateLabelField = (TextView) findViewById(R.id.expireDate_label);
		TextView credit       = (TextView) findViewById(R.id.credit);
		TextView username     = (TextView) findViewById(R.id.username);
		TextView subscription = (TextView) findViewById(R.id.user_subscription);
		TextView bikesOwned   = (TextView) findViewById(R.id.user_bikes_owned);

		String expireDate   = "";
		String expireDateTmp= "";
		String userData []  =  null;

		// the Mobike app doesn't show the credit
		if(getString(R.string.app_name).equalsIgnoreCase("Mobike")){
			credit.setVisibility(View.GONE);
			TextView credit_label 	  = (TextView) findViewById(R.id.credit_label);
			credit_label.setVisibility(View.GONE);
			
		}

		preferences = Preferences.getInstance(context);
		userData   = preferences.getUserData();


		// An array of at most one element is treated as failed data, and an error dialog whose
		// button opens the main menu is shown. Otherwise fields are read by fixed position: 0
		// first name, 1 last name, 2 credit, 3 card number, 4 bikes owned, 6 expiry date, 7
		// subscription.
		if (userData.length > 1) {
			String firstNameValue = userData[0].replace("\"", "");
			String lastNameValue  = userData[1];
			// The anchored pattern only matches the whole value, so "-1" becomes "0" while "-15"
			// is left as it is.
			String creditValue    = userData[2].replaceAll("^-1$", "0"); // replace -1 with 0
			String cardNumberValue= userData[3].replace("\\", "");
			String bikesownedValue= userData[4];
			expireDate   = userData[6].replace("\\", "");
					
			// Only a value longer than ten characters is cut, e.g. "01/01/1970 00:00" gives
			// "01/01/1970". A value of ten or fewer characters leaves expireDateTmp empty, so the
			// placeholder check below does not hide it.
			if(expireDate.length() > 10)
				expireDateTmp = expireDate.substring(0, 10); 
			
	        String subscriptionName = userData[7].replace("\\","").replace("\"", "");
			Log.d(LABEL, "Exp date " +expireDate);
			// '01/01/1970' means there is no payment card expiry date
			if(expireDateTmp.equalsIgnoreCase("01/01/1970")){
				expireDate = ""; 
				expireDateField.setVisibility(View.GONE);
				expireDateLabelField.setVisibility(View.GONE);
			}

			// set user data
			name.setText(firstNameValue + " " + lastNameValue);
			cardNumber.setText(cardNumberValue);
			expireDateField.setText(expireDate);
			credit.setText(creditValue+getString(R.string.currency));
			bikesOwned.setText(bikesownedValue);
			subscription.setText(subscriptionName);
			username.setText(preferences.getUsername());
		} else {
			Log.e(LABEL, "Errors on userData");
			DialogManager.createDialog(context, getString(R.string.op_fail), getString(R.string.wrong_data), null);
			DialogManager.createDialog(context, getString(R.string.op_fail), getString(R.string.wrong_data), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					startActivity(new Intent("it.torino.bike.ACTION_SHOW_MAIN_MENU"));
				}
			});
		}
	}

	@Override
	protected void onStart() {
		Log.v(LABEL, "+2) onStart()  \t" + hashCode());
		// request location updaets
		PositionManager.getInstance(UserDataPanel.this).addReference();
		super.onStart();
		// check if the application has to exit or not
		if (Preferences.getInstance(context).containsKey("EXIT")) {
			finish();
		}
	}

	@Override
	protected void onStop() {
		Log.v(LABEL, "-2) onStop()   \t" + hashCode());
		// remove location updates
		PositionManager.getInstance(UserDataPanel.this).removeReference();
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
			// destroy this activity if moved to another panel
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		Log.v(LABEL, "-1) onDestroy()\t" + hashCode());
		super.onDestroy();
	}

	private void configUiControls() {
	}

	@Override
	public void onBackPressed() {
		Log.d(LABEL, "going back to intro...");
		startActivity(new Intent("it.torino.bike.ACTION_SHOW_MAIN_MENU"));
		changedPanel = true;
	}
}
