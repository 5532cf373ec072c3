/*
 * Runs a login screen that either manages the stored account or unlocks one bike, depending on the
 * action of the starting intent. configUiControls sets which fields and buttons show and attaches
 * the click handlers. The login and unlock handlers store the typed credentials and start a
 * LoginManager challenge. A worker thread then polls Preferences once a second for the result. The
 * threads report back through MESSAGES_LOGINPANEL broadcasts, which messageReceiver turns into
 * dialogs and button changes. Launching another screen sets changedPanel, and onPause then
 * finishes this activity.
 */
package it.torino.bike;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torino.bike.engine.LoginManager;
import it.torino.bike.engine.PositionManager;
import it.torino.bike.engine.Preferences;
import it.torino.bike.engine.StationManager;
import it.torino.bike.ui.DialogManager;
import it.torino.bike.util.Log;

public class LoginPanel extends Activity {
	/**
	 * Tag passed to every Log call in this class.
	 */
	public static final String LABEL = LoginPanel.class.getSimpleName();
	/**
	 * Limit shared by both polling loops. The test counter > 30 first passes when the counter
	 * reaches 31, so with one-second sleeps a wait gives up after about 31 seconds.
	 */
	public static final int LOGIN_WAIT_SECONDS = 30;
	private ProgressDialog m_ProgressDialog;
	private Context context = this;
	/**
	 * Set right after this activity starts another screen; onPause reads it and finishes this
	 * activity instead of leaving it paused behind the new one.
	 */
	private boolean changedPanel = false;
	/**
	 * Action launched by the back key. It is the main menu when entered from the intro login and
	 * station details when entered from the unlock login; any other entry action leaves it null.
	 */
	private String backAction = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(LABEL, "+1) onCreate() \t" + this.hashCode());
		
		
		
		String inAction = getIntent().getAction(); 
		if (inAction.equals("it.torino.bike.ACTION_SHOW_INTRO_LOGIN"))
			backAction = "it.torino.bike.ACTION_SHOW_MAIN_MENU";
		else if (inAction.equals("it.torino.bike.ACTION_SHOW_UNLOCK_LOGIN"))
			backAction = "it.torino.bike.ACTION_SHOW_STATION_DETAILS";
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		configUiControls();
		
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity; the worker threads started by the click handlers report through this
		// filter.
		registerReceiver(messageReceiver, new IntentFilter("MESSAGES_LOGINPANEL"));

	}
	/**
	 * Signed-out layout: editable username and password with their labels, the login and new-user
	 * buttons shown; logout, tour list, buy subscription and the read-only username row hidden.
	 */
	private void setButtonsToUserOut() {
		Log.d(LABEL, "Set buttons to user out");
		Button loginButton = (Button) findViewById(R.id.login_save_button);
		Button loginLogout = (Button) findViewById(R.id.login_logoutButton);
		Button loginTourList = (Button) findViewById(R.id.login_tour_list);
		Button loginBuySubscription = (Button) findViewById(R.id.login_buy_subscription);
		Button loginNewUser = (Button) findViewById(R.id.login_new_user);
		
		
		EditText username = (EditText) findViewById(R.id.loginUsername);
		EditText password = (EditText) findViewById(R.id.loginPassword);
		
		TextView passwordLabel = (TextView) findViewById(R.id.loginPasswordLabel);
		TextView usernameLabel = (TextView) findViewById(R.id.loginUsernameLabel);
		LinearLayout usernameLabelRow = (LinearLayout) findViewById(R.id.login_username_row);
		
		loginButton.setText(getString(R.string.button_login));
		loginButton.setVisibility(View.VISIBLE);
		loginTourList.setVisibility(View.GONE);

		loginBuySubscription.setVisibility(View.GONE);
		loginNewUser.setVisibility(View.VISIBLE);
		
		
		loginLogout.setVisibility(View.GONE);
		
		usernameLabel.setVisibility(View.VISIBLE);
		username.setVisibility(View.VISIBLE);
		
		password.setVisibility(View.VISIBLE);
		passwordLabel.setVisibility(View.VISIBLE);
		usernameLabelRow.setVisibility(View.GONE);
	}

	/**
	 * Signed-in layout: editable fields hidden, the stored username shown read-only, logout and
	 * buy subscription shown, new user hidden.
	 */
	private void setButtonsToUserIn() {
		Log.d(LABEL, "Set buttons to user in");
		Button loginButton = (Button) findViewById(R.id.login_save_button);
		Button loginLogout = (Button) findViewById(R.id.login_logoutButton);
		Button loginTourList = (Button) findViewById(R.id.login_tour_list);
		Button loginBuySubscription = (Button) findViewById(R.id.login_buy_subscription);
		Button loginNewUser = (Button) findViewById(R.id.login_new_user);
		
		
		EditText username = (EditText) findViewById(R.id.loginUsername);
		EditText password = (EditText) findViewById(R.id.loginPassword);
		
		TextView passwordLabel = (TextView) findViewById(R.id.loginPasswordLabel);
		TextView usernameLabel = (TextView) findViewById(R.id.loginUsernameLabel);
		TextView usernameText = (TextView) findViewById(R.id.loginUsername2);
		LinearLayout usernameLabelRow = (LinearLayout) findViewById(R.id.login_username_row);
		
		
		// Only the presence of the key is checked, not its value. With it, the login button turns
		// into a card-info button and the tour list appears.
		if(Preferences.getInstance(context).containsKey("has_subscription")){
			Log.d(LABEL, "User has subscriptions");
			loginButton.setText(getString(R.string.button_cardInfo));
			loginButton.setVisibility(View.VISIBLE);
			loginTourList.setVisibility(View.VISIBLE);

			// The buy-subscription button gets btn_middle when the two buttons above are visible
			// and btn_top when they are hidden.
			loginBuySubscription.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_middle));
		}else{
			Log.d(LABEL, "User has NOT subscriptions");
			loginBuySubscription.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_top));
			loginButton.setVisibility(View.GONE);
			loginTourList.setVisibility(View.GONE);
		}
		loginBuySubscription.setVisibility(View.VISIBLE);
		loginNewUser.setVisibility(View.GONE);
		
		loginLogout.setVisibility(View.VISIBLE);
		
		usernameLabel.setVisibility(View.GONE);
		username.setVisibility(View.GONE);
		
		password.setVisibility(View.GONE);
		passwordLabel.setVisibility(View.GONE);
		usernameLabelRow.setVisibility(View.VISIBLE);
		usernameText.setText(Preferences.getInstance(context).getUsername());
		

	}
	
	
	
	
	
	@Override
	protected void onStart() {
		Log.v(LABEL, "+2) onStart()  \t" + this.hashCode());
		
		// Paired with removeReference in onStop, so PositionManager counts this screen only
		// between start and stop.
		PositionManager.getInstance(LoginPanel.this).addReference();
		super.onStart();
		Preferences pref = Preferences.getInstance(context);
		// An "EXIT" key in preferences closes this screen as soon as it starts. onResume repeats
		// the check for a return to the foreground that skips onStart.
		if (pref.containsKey("EXIT"))
        {
       		finish();
       	}            	
	}


	@Override
	protected void onStop() {
		Log.v(LABEL, "-2) onStop()   \t" + this.hashCode());
		
		PositionManager.getInstance(LoginPanel.this).removeReference();
		super.onStop();
	}


	@Override
	protected void onResume() {
		Log.v(LABEL, "+3) onResume() \t" + this.hashCode());
		
		super.onResume();
		Preferences pref = Preferences.getInstance(context);
		if (pref.containsKey("EXIT"))
        {
       		finish();
       	}            	
	}


	@Override
	protected void onPause() {
		Log.v(LABEL, "-3) onPause()  \t" + this.hashCode());
		
		super.onPause();
		// True only after this activity has launched another screen, so an ordinary pause, such as
		// a dialog or the home key, keeps the activity alive.
		if (changedPanel)
			finish();
	}


	@Override
	protected void onDestroy() {
		Log.v(LABEL, "-1) onDestroy()\t" + this.hashCode());
		
		super.onDestroy();

		
		unregisterReceiver(messageReceiver);
	}
	
	

	
	@Override
	public void onBackPressed() {
		Log.d(LABEL, "going back to intro...");
		
		// Targets the action chosen in onCreate from the entry action.
		Intent intent = new Intent(backAction);
		try {
			// A missing extra makes stationID null, and the comparison then throws; the empty
			// catch sends the intent without a station id, as it does for an empty id.
			String stationID = getIntent().getStringExtra("station_id");
			if (!stationID.equalsIgnoreCase(""))
				intent.putExtra("station_id",
						stationID);
		} catch (Exception ex) {
		}						
		
     	startActivity(intent);
		// Set after startActivity so that the onPause which follows, as the new screen covers this
		// one, finishes this activity.
		changedPanel = true;
	}

	
	
	

	
	
	
	
	
	
	
	
	

	/**
	 * Filled from the unlock intent in configUiControls; bikeNumber stays 0 when the intent has no
	 * bike_number extra, and stationID is used only in logging.
	 */
	String stationID = "";
	int bikeNumber = 0;
	private void configUiControls() {
		
		final Preferences preferences = Preferences.getInstance(context);
		final Button loginButton = (Button) findViewById(R.id.login_save_button);
		
		final Button loginBuySubscription = (Button) findViewById(R.id.login_buy_subscription);
		final Button loginNewUser = (Button) findViewById(R.id.login_new_user);
		final Button loginTourList = (Button) findViewById(R.id.login_tour_list);
		
		final Button loginLogout = (Button) findViewById(R.id.login_logoutButton);
		final EditText usernameField = (EditText) findViewById(R.id.loginUsername);
		final EditText passwordField = (EditText) findViewById(R.id.loginPassword);
		final TextView cityField = (TextView) findViewById(R.id.login_city); 
		// Shows the stored city description, or blank when the key is absent.
		if (preferences.get("CITY_DES") != null)
			cityField.setText(preferences.get("CITY_DES"));
		else
			cityField.setText("");
		
		
		loginButton.requestFocus();
		// Signed in only when both stored credentials are non-null and non-empty; for example, a
		// stored username with an empty password gives the signed-out layout.
		if (preferences.getUsername()!= null && preferences.getPassword() != null ){
			if (preferences.getUsername().equalsIgnoreCase("") || preferences.getPassword().equalsIgnoreCase(""))
				setButtonsToUserOut();
			else
				setButtonsToUserIn(); 
		}else
			setButtonsToUserOut();
		
    	 
    	
    	// Unlock mode overrides the layout just chosen. Only the login button, relabelled with the
    	// bike number, remains, together with the editable credential fields.
    	if (getIntent().getAction().equals("it.torino.bike.ACTION_SHOW_UNLOCK_LOGIN"))
    	{
    		stationID = getIntent().getStringExtra("station_id");
    		bikeNumber = getIntent().getIntExtra("bike_number", 0); 
    		
    		Log.d(LABEL,"Station Id "+stationID+" BikeN "+bikeNumber);
    		
    		loginButton.setText(getString(R.string.button_unlockBike) + " "+ bikeNumber);
    		Log.d(LABEL, "Bikes in charge: " + preferences.getBikesInCharge());
    		// A count of -1 is logged as an error and replaced with 1 before the unlock proceeds.
    		if (preferences.getBikesInCharge() == -1)
    		{
    			Log.w(LABEL, "Bikes in charge error, force setbikes 1: ");
    			preferences.setBikesInCharge(1);
    		}
    		loginButton.setVisibility(View.VISIBLE);
    		Log.d(LABEL, "UserName: " + Preferences.getInstance(context).getUsername());
    		
    		TextView usernameLabel = (TextView) findViewById(R.id.loginUsernameLabel); 
    		TextView passwordLabel = (TextView) findViewById(R.id.loginPasswordLabel);
   		 	usernameLabel.setVisibility(View.VISIBLE);
   		 	passwordLabel.setVisibility(View.VISIBLE);
   		 	
	    	
	    	usernameField.setText(Preferences.getInstance(context).getUsername());
	    	usernameField.setVisibility(View.VISIBLE);
	    	// The stored password is blanked, so each unlock needs the password typed again while
	    	// the username is prefilled.
	    	preferences.setPassword("");
	    	passwordField.setText("");
	    	passwordField.setVisibility(View.VISIBLE);
	    		
    		loginTourList.setVisibility(View.GONE);
    		loginBuySubscription.setVisibility(View.GONE);
    		loginNewUser.setVisibility(View.GONE);
    		loginLogout.setVisibility(View.GONE);
    		LinearLayout userRow = (LinearLayout) findViewById(R.id.login_username_row);
    		userRow.setVisibility(View.GONE);
    		
    		
    	}
    	else
    	{
    		// Outside unlock mode the current place is reset to StationManager.NO_PLACE;
    		// unlockBike later sets it to the bike number.
    		StationManager.getInstance(context).setCurrentPlace(StationManager.NO_PLACE);
    	}         	
		
		
		// Runs in both modes after the branch above; in unlock mode the stored password was just
		// set to empty there.
		usernameField.setText(Preferences.getInstance(context).getUsername());
		passwordField.setText(Preferences.getInstance(context).getPassword());		        

		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Outside unlock mode the stored user data is cleared first, so only what is typed
				// is stored; in unlock mode the stored data is overwritten by storeUserData.
				if (!getIntent().getAction().equals("it.torino.bike.ACTION_SHOW_UNLOCK_LOGIN"))
				{
					preferences.clearUserData();
				}         						
								
								
				if (storeUserData(preferences, usernameField, passwordField) ){
					LoginManager loginManager = LoginManager.getInstance(preferences);
					if (getIntent().getAction().equals("it.torino.bike.ACTION_SHOW_UNLOCK_LOGIN"))
					{
						// Disabled so a second tap cannot start another unlock while one is
						// pending; messageReceiver re-enables it for any result except "1".
						loginButton.setEnabled(false);
						unlockBike(loginManager, preferences, bikeNumber);
					}
					else
					{
						showUserData(loginManager, preferences);
					}
				}
				else{
					Log.d(LABEL,"invalid credentials");
					// The dialog button refills the username field from preferences and empties
					// the password field.
					DialogManager.createDialog(context, getString(R.string.wrong_data), getString(R.string.wrong_credentials), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							usernameField.setText(Preferences.getInstance(context).getUsername());
							passwordField.setText("");
						}
					});
				}
				
			}
		});
		
	
		loginBuySubscription.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if (storeUserData(preferences, usernameField, passwordField) ){
					Intent intent = null;
					// With saved credentials this opens the subscription list; without them it
					// opens user creation.
					if (preferences.isCredentialsSaved()){
						intent = new Intent("it.torino.bike.ACTION_SHOW_SUBSCRIPTION_LIST");
						Log.d(LABEL,"Go to subscriptions list");
						
					}
					else {
						Log.d(LABEL,"No credentials saved. Create an user");
						intent = new Intent("it.torino.bike.ACTION_SHOW_CREATE_USER_APP");
					}
				    startActivityWithProgressBar(intent);					
					
					
					
				}
				else{
					Log.d(LABEL,"invalid credentials");
					DialogManager.createDialog(context, getString(R.string.wrong_data), getString(R.string.wrong_credentials), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							usernameField.setText(Preferences.getInstance(context).getUsername());
							passwordField.setText("");
						}
					});
				}
			}
		});
		
		loginTourList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (storeUserData(preferences, usernameField, passwordField) ){
					Intent intent = new Intent("it.torino.bike.ACTION_SHOW_TOUR_LIST");
				    startActivityWithProgressBar(intent);
					
				}
				else{
					Log.d(LABEL,"invalid credentials");
					DialogManager.createDialog(context, getString(R.string.wrong_data), getString(R.string.wrong_credentials), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							usernameField.setText(Preferences.getInstance(context).getUsername());
							passwordField.setText("");
						}
					});
				}
			}
		});
		
		loginLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				preferences.clearUserData();

				usernameField.setText("");
				passwordField.setText("");

				setButtonsToUserOut();
			}
		});


		loginNewUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent("it.torino.bike.ACTION_SHOW_CREATE_USER_APP");
			    startActivityWithProgressBar(intent);
				
			}
		});

	}

	/**
	 * Copies the two fields into preferences and reports whether both held text. Any click handler
	 * that uses it also decides from its result whether to go on or show the wrong-credentials
	 * dialog.
	 */
	protected boolean storeUserData(Preferences preferences, EditText usernameInput, EditText passwordInput) {		
		String username = usernameInput.getText().toString();
		String password = passwordInput.getText().toString();
		boolean ret = false;
		Log.d(LABEL,"storeUserData");
		// Both fields must be non-empty. For example, "user1" with an empty password takes the
		// else branch, which wipes the stored credentials and returns false.
		if ( username.length() > 0 && password.length() > 0) {
			Log.d(LABEL, "saving credentials..." + username);
			
			preferences.setUsername(username);
			preferences.setPassword(password);
			// The password counter is reset on every successful store.
			preferences.resetPasswordCount();
			ret = true;
		} else {
			preferences.clearUserData();
		}
		return ret;
	}
	
	/**
	 * Shows a wait dialog, then launches the intent from a background thread after a one-second
	 * pause.
	 */
	private void startActivityWithProgressBar(final Intent intent){
		// Indeterminate and not cancelable, so the user cannot dismiss it while the launch is
		// pending.
		m_ProgressDialog = ProgressDialog.show(context, ""
				, getString(R.string.wait), true, false);
		new Thread() {
            @Override
            public void run() {
            	 try {
                     sleep(1000);
                     startActivity(intent);
 					 // Marked only when startActivity returned; a thrown exception is logged and
 					 // the flag stays unchanged.
 					 changedPanel = true;
                     
                 } catch (Exception e) {
                	 Log.e(LABEL, e.getMessage());
                 }
            	 // Placed after the try/catch, so the dialog closes whether or not the launch
            	 // succeeded.
            	 m_ProgressDialog.dismiss();
            }
		}.start();
	}
	
	
	
	/**
	 * Reset to false by showUserData and unlockBike; showUserData returns it once its worker has
	 * started.
	 */
	protected boolean userDataError = false;
	
private boolean showUserData(final LoginManager loginManager, final Preferences preferences) {
		
		// The challenge is started before polling, and the loop below waits for
		// preferences.getUserData() to report a non-empty first element.
		loginManager.startChallenge_getUserData_lock_unlock(context);
		Log.d(LABEL, "showUserData");
		userDataError = false;
		timeout = false;
		m_ProgressDialog = ProgressDialog.show(context, ""
				, getString(R.string.wait), true, false);
		new Thread() {
            @Override
            public void run() {
            	 try 
            	 {
            		 int counter = 0;
            		 // Starts as one empty element so the loop runs at least once.
            		 String[] userData = {""};
            		 // poll once a second until the user data arrives or the wait runs out
            		 while (userData[0].equalsIgnoreCase(""))
            		 {
            			 userData = preferences.getUserData();
            			 // The check comes before the increment. After 31 one-second sleeps the
            			 // counter is 31 and the wait stops, sending a timeout broadcast and
            			 // setting timeout so nothing below runs.
            			 if (counter>LOGIN_WAIT_SECONDS){
            				 Log.d(LABEL, "LogIN Time out");
		 					Intent i = new Intent("MESSAGES_LOGINPANEL");
		 					i.putExtra("it.torino.bike.MESSAGE_UNLOCK_TIMEOUT", "");
		 					context.sendBroadcast(i);
		 					timeout = true;
            				 break;
            			 }
            			 counter++;
         

            			 sleep(1000);
            		 }
            		 Log.d(LABEL, "[showUserData]:Counter:"+counter);
            		 Log.d(LABEL, "[showUserData]:"+userData[0]);
            		 
            		 
            		 // Without a timeout, "user_data_error" triggers the data-error broadcast; any
            		 // other non-empty value opens the user-data screen and sets changedPanel.
            		 if (!timeout && (userData[0].equalsIgnoreCase("user_data_error") || userData[0].equalsIgnoreCase("")))
	 					{
	 						Intent i = new Intent("MESSAGES_LOGINPANEL");
		 					i.putExtra("it.torino.bike.MESSAGE_UNLOCK_DATA_ERROR", "");
		 					context.sendBroadcast(i);	
	 					}
            		 else if (!timeout)
            		 {
            			 startActivity(new Intent("it.torino.bike.ACTION_SHOW_USERDATA"));
            			 changedPanel = true;
            		 }
                     
                 } catch (Exception e) {
                	 Log.e(LABEL, e.getMessage(), e);
                 }
            	 
            	 // The dialog is dismissed whether the wait ended by data, timeout or exception.
            	 m_ProgressDialog.dismiss();
            	 
            	 
            	 
            	 
            	 
            }
		}.start();       
		return userDataError;
	}
	/**
	 * Latest unlock result code as a string. It starts as "-1", which unlockResultValue maps to
	 * the general-error text, and keeps its old value when the loop ends without reading one.
	 */
	protected String unlockBikeResult = "-1";
	private void unlockBike(final LoginManager loginManager, final Preferences preferences, final int bikeNumber) {
		Log.d(LABEL, "unlockBike "+bikeNumber + " at the station " + stationID);
		// The current place becomes the bike number for the duration of the unlock.
		StationManager.getInstance(context).setCurrentPlace(bikeNumber);
		
		// Removed before the challenge starts so that a result left by an earlier unlock is not
		// read as this one.
		preferences.removeKey("unlockBikeResult");
		loginManager.startChallenge_getUserData_lock_unlock(context);
		userDataError = false;
		timeout = false;
		m_ProgressDialog = ProgressDialog.show(context, ""
				, getString(R.string.wait), true, false);
		
		new Thread() {
            @Override
            public void run() {
            	 try 
            	 {
            		 int counter = 0;
            		 
            		 String unlockBikeValue = "";
            		 String[] userData = {"",""};
            		 // poll once a second until the unlock result is stored or the wait runs out
            		 while (unlockBikeValue.equalsIgnoreCase(""))
            		 {
            			 if (preferences.containsKey("unlockBikeResult"))
            				 unlockBikeValue = preferences.get("unlockBikeResult");
            			 
            			 
            			 // userData is read and logged on each pass but does not end the loop;
            			 // only a stored unlockBikeResult or the timeout does.
            			 userData = preferences.getUserData();
            			 Log.d(LABEL, "Test unlockBikeValue: " + unlockBikeValue);
            			 Log.d(LABEL, "Test UserData0: " + userData[0]);
            			 
            			 
            			 if (counter>LOGIN_WAIT_SECONDS){
          				 	Log.d(LABEL, "Unlock Time out");
          				 	timeout = true;
          				 	break;
	          			 }
            			 
	          			counter++;
	          			sleep(1000);
            		 }
            		 if (!unlockBikeValue.equalsIgnoreCase(""))
        				 unlockBikeResult  = unlockBikeValue;
            		 
                     
                 } catch (Exception e) {
                	 Log.e(LABEL, e.getMessage(), e);
                 }
            	 
            	 // After the dialog closes, exactly one broadcast is sent: the timeout message if
            	 // the limit was hit, otherwise the result code.
            	 m_ProgressDialog.dismiss();
            	 
    			 Intent i = new Intent("MESSAGES_LOGINPANEL");
    			 if (timeout)
    				 i.putExtra("it.torino.bike.MESSAGE_UNLOCK_TIMEOUT", "");
    			 else
    				 i.putExtra("it.torino.bike.ACTION_UNLOCK_BIKE_RESULT", unlockBikeResult);
    				
				context.sendBroadcast(i);
				
            	 
                 
            }
		}.start();       
		
	}
	
	/**
	 * Maps a result code string to a string resource id by comparing it against each known code.
	 * The codes are distinct, so at most one branch sets ret; for example, "53" gives
	 * RES_MAX_NUMBER_BIKE_REACHED, and an unlisted value returns 0.
	 */
	private int unlockResultValue(String value) {
		int ret = 0;
		if (value.equalsIgnoreCase("1"))
			ret = R.string.RES_OK;
		if (value.equalsIgnoreCase("-1"))
			ret = R.string.RES_GENERAL_ERROR;
		if (value.equalsIgnoreCase("50"))
			ret = R.string.RES_NOT_AUTHORIZED;
		if (value.equalsIgnoreCase("51"))
			ret = R.string.RES_NOT_EXISTENT;
		if (value.equalsIgnoreCase("52"))
			ret = R.string.RES_NOT_ALLOWED_FOR_THIS_CITY;
		if (value.equalsIgnoreCase("53"))
			ret = R.string.RES_MAX_NUMBER_BIKE_REACHED;
		if (value.equalsIgnoreCase("54"))
			ret = R.string.RES_NOT_ENABLED;
		if (value.equalsIgnoreCase("55"))
			 ret = R.string.RES_EXPIRED;
		if (value.equalsIgnoreCase("56"))
			ret = R.string.RES_NO_CREDIT;
		if (value.equalsIgnoreCase("57"))
			 ret = R.string.RES_STATION_NOT_EXISTENT;
		if (value.equalsIgnoreCase("58"))
			ret = R.string.RES_BIKE_NOT_EXISTENT;
		if (value.equalsIgnoreCase("90"))
			ret = R.string.RES_BIKE_INVALID;
		return ret;
	}
	
	protected boolean timeout = false;
	/**
	 * Handles the MESSAGES_LOGINPANEL broadcasts. It picks one branch by which extra key is
	 * present, tested in the order written.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(LABEL,"Broadcast receiver");
			Bundle bundle = intent.getExtras();
			
			// A user-data error shows the wrong-credentials dialog, returns to the signed-out
			// layout and blanks the stored password.
			if (bundle.containsKey("it.torino.bike.MESSAGE_UNLOCK_DATA_ERROR")) {
				DialogManager.createDialog(context, getString(R.string.wrong_data), getString(R.string.wrong_credentials), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});						
				setButtonsToUserOut();
				Preferences.getInstance(context).setPassword("");
				
			}
			else if (bundle.containsKey("it.torino.bike.ACTION_UNLOCK_ERROR"))
			{       
				// An unlock error keeps the current layout but blanks both the stored password and
				// the password field.
				DialogManager.createDialog(context, getString(R.string.wrong_data), getString(R.string.wrong_credentials), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});			
					Preferences.getInstance(context).setPassword("");
					((EditText) findViewById(R.id.loginPassword)).setText("");
				
			} 
			else if (bundle.containsKey("it.torino.bike.MESSAGE_UNLOCK_TIMEOUT")) {
				// A timeout shows the network time-out dialog and returns to the signed-out
				// layout.
				DialogManager.createDialog(context, getString(R.string.error), getString(R.string.network_error_time_out), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				setButtonsToUserOut();
			}
			else if (bundle.containsKey("it.torino.bike.ACTION_UNLOCK_BIKE_RESULT")) {
					// Appending "" turns the extra into a String for the comparisons below.
					String value = bundle.get("it.torino.bike.ACTION_UNLOCK_BIKE_RESULT") + "";
					String message = getString(unlockResultValue(value));
					Log.d(LABEL, "UnlockResult:'"+value + "' Message:" + message);
					// Only "1" counts as success; its dialog button opens the main menu and sets
					// changedPanel, so this screen finishes on pause.
					if (value.equalsIgnoreCase("1"))
						DialogManager.createDialog(context, getString(R.string.unlock_bike_message), message, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								startActivity(new Intent("it.torino.bike.ACTION_SHOW_MAIN_MENU"));
								changedPanel = true;
							}
						});
					else
					{
						// On any other code the login button, disabled when the unlock began, is
						// re-enabled so the user can retry.
						Button loginButton = (Button) findViewById(R.id.login_save_button); 
						loginButton.setEnabled(true);
						DialogManager.createDialog(context, getString(R.string.unlock_bike_message), message, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
						
					}
					
			} 
			else
				Log.e(LABEL, "Broadcast recevire message unknow ");
		} 
	};
	
	
}
