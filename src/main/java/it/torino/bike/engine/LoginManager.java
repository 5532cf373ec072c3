package it.torino.bike.engine;

import android.content.Context;
import android.content.Intent;

import it.torino.bike.interfaces.LogInRequestHandler;
import it.torino.bike.util.Log;
import it.torino.bike.util.SecurePreferences;

/**
 * Sends the user requests to the service and stores their answers into the preferences,
 * where the panels wait for them, or broadcasts them.<br/>
 * Login challenge: GetRandomKey, then DatiUtenteAPP with the random key ciphered by the password;
 * with a place set the bike is then unlocked (MobileGetBike) or returned (MobileReturnBike).
 * This class implements the Singleton pattern; use {@link #getInstance(Preferences)} to get the instance.
 */
public class LoginManager implements LogInRequestHandler {
	private static final String LABEL = LoginManager.class.getSimpleName();
	private static LoginManager innerInstance = null;

	private static final String REFUSED = "-1";

	private Preferences preferences = null;
	private Context context = null;

	private LoginManager(Preferences _preferences) {
		preferences = _preferences;
	}

	public static LoginManager getInstance(Preferences preferences) {
		if (innerInstance == null)
			innerInstance = new LoginManager(preferences);
		return innerInstance;
	}

	/**
	 * Gets the user data and, when a place is set, unlocks or returns the bike there
	 */
	public void startChallenge_getUserData_lock_unlock(Context _context) {
		Log.d(LABEL, "startChallenge for " + preferences.getUsername());
		context = _context.getApplicationContext();
		TurinBikeService.sendRequest(context, TurinBikeService.SERVICE_ACTION_GET_RANDOM_KEY, this);
	}

	public void creatingUserApp(Context _context, String plainTextRequest) {
		context = _context.getApplicationContext();
		preferences.setCipherText(SecurePreferences.encrypt(plainTextRequest, Preferences.RETAILER_ENCRIPT_PW));
		TurinBikeService.sendRequest(context, TurinBikeService.SERVICE_ACTION_CREATE_USER_APP, this);
	}

	public void getSubscriptionsList(Context _context, String plainTextRequest) {
		context = _context.getApplicationContext();
		preferences.removeKey("subscriptionListResult");
		preferences.setCipherText(SecurePreferences.encrypt(plainTextRequest, Preferences.RETAILER_ENCRIPT_PW));
		TurinBikeService.sendRequest(context, TurinBikeService.SERVICE_ACTION_SUBSCRIPTION_LIST, this);
	}

	public void getTourList(Context _context, String password, String plainTextRequest) {
		context = _context.getApplicationContext();
		preferences.removeKey("tourListResult");
		preferences.set(Preferences.GETTOURDATA,
				SecurePreferences.encrypt(plainTextRequest + "|" + password, Preferences.RETAILER_ENCRIPT_PW));
		TurinBikeService.sendRequest(context, TurinBikeService.SERVICE_ACTION_TOUR_LIST, this);
	}

	@Override
	public void setKeyOnResponse(String key, String value) {
		Log.d(LABEL, "setKeyOnResponse " + key + ": " + value);
		if (key.equals("randomKey")) {
			if (value.equals(REFUSED)) {
				userDataRefused();
			} else {
				preferences.setCipherText(SecurePreferences.encrypt(value, preferences.getPassword()));
				TurinBikeService.sendRequest(context, TurinBikeService.SERVICE_ACTION_GET_USER_APP, this);
			}
		} else if (key.equals("userData")) {
			if (value.equals(REFUSED)) {
				userDataRefused();
			} else {
				preferences.setUserData(value);
				context.sendBroadcast(new Intent("it.torino.bike.MESSAGE_USER_DATA_OK"));
				if (StationManager.getInstance(context).getCurrentPlace() != StationManager.NO_PLACE) {
					if (preferences.getBikesInCharge() > 0)
						TurinBikeService.sendRequest(context, TurinBikeService.SERVICE_ACTION_LOCK_BIKE, this);
					else
						TurinBikeService.sendRequest(context, TurinBikeService.SERVICE_ACTION_UNLOCK_BIKE, this);
				}
			}
		} else if (key.equals("createUserAppDataResult")) {
			String username = (value.equals(REFUSED) ? null : value);
			if (username != null)
				preferences.setUsername(username);
			Intent intent = new Intent("it.torino.bike.MESSAGES_CREATE_USER_APP");
			intent.putExtra("it.torino.bike.MESSAGE_USER_NAME", username);
			context.sendBroadcast(intent);
		} else {
			// unlockBikeResult, lockBikeResult, subscriptionListResult, tourListResult, createCardResult
			preferences.set(key, value);
		}
	}

	/**
	 * The service refused the credentials: tells the panels waiting for them
	 */
	private void userDataRefused() {
		preferences.setUserData(Preferences.USER_DATA_ERROR);
		context.sendBroadcast(new Intent("it.torino.bike.MESSAGE_USER_DATA_ERROR"));
		if (StationManager.getInstance(context).getCurrentPlace() != StationManager.NO_PLACE) {
			Intent intent;
			if (preferences.getBikesInCharge() > 0) {
				intent = new Intent("it.torino.bike.MESSAGES_UNLOCKPANEL");
				intent.putExtra("it.torino.bike.MESSAGE_UNLOCK_DATA_ERROR", "");
			} else {
				intent = new Intent("MESSAGES_LOGINPANEL");
				intent.putExtra("it.torino.bike.ACTION_UNLOCK_ERROR", "");
			}
			context.sendBroadcast(intent);
		}
	}
}
