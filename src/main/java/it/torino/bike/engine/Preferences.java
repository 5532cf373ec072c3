/*
 * Stores app settings and user account state as key/value pairs in a SecurePreferences store,
 * reached through one shared instance from getInstance. The generic get, getInteger, containsKey,
 * set and removeKey wrap that store and commit each write at once; the typed accessors are built
 * on them. Station list settings (order mode, update mode, update interval) are saved as decimal
 * strings and fall back to the field defaults when absent. Account data (username, password, card,
 * a remaining password count) decides canUnlock, and setUserData splits a semicolon-separated
 * record into the subscription flag, card number and bikes-in-charge count. On/off flags such as
 * extended mode are saved as int 1 or 0.
 */
package it.torino.bike.engine;

import android.content.Context;
import android.content.SharedPreferences;

import it.torino.bike.util.Log;
import it.torino.bike.util.SecurePreferences;

public class Preferences {
	private static final String LABEL = Preferences.class.getSimpleName();
	private static final String PREFERENCES_FILE = "TurinBikePreferences";
	
	/**
	 * Values of the update mode setting; StationManager refreshes on a timer only in
	 * UPDATE_MODE_AUTO, otherwise only when a refresh is requested.
	 */
	public static final int UPDATE_MODE_AUTO = 0;
	public static final int UPDATE_MODE_MANUAL = 1;

	/**
	 * Sort orders understood by StationManager.getStationList; any other value makes it return
	 * empty lists.
	 */
	public static final int ORDER_MODE_PROXIMITY = 0;
	public static final int ORDER_MODE_BIKES = 1;
	public static final int ORDER_MODE_PLACES = 2;
	public static final int ORDER_MODE_ALPHABETIC=3;
	public static final int ORDER_MODE_NE2SW = 4; // nord est - sud ovest order mode
	
	/**
	 * Intervals in seconds, turned into milliseconds by Util.sec2msec in the updater; 60 gives one
	 * refresh per minute at most.
	 */
	public static final int UPDATE_INTERVAL_1  =   60;
	public static final int UPDATE_INTERVAL_5  =  300;
	public static final int UPDATE_INTERVAL_10 =  600;
	
	/**
	 * These three values are written with Integer.toString, so they must be read with get and
	 * parsed, not with getInteger.
	 */
	private static final String stationUpdateModeKey     = "update_mode";
	private static final String stationUpdateIntervalKey = "update_interval";
	private static final String stationOrderModeKey      = "order_mode";
	
	
	private static final String USERNAME_KEY        = "user_name";
	private static final String PASSWORD_KEY        = "user_pwd";
	private static final String PASSWORD_COUNT_KEY  = "user_count";
	private static final String CARD_NUMBER_KEY     = "user_card";
	private static final String USER_CREATION_MODE_SMS = "CREATIONMODE_SMS";
	/**
	 * Upper bound accepted by canUnlock and the value restored by resetPasswordCount.
	 */
	private static final int DEFAULT_PASSWORD_COUNT = 10;
	/**
	 * A third user-data field equal to this means the user has no subscription; clearUserData also
	 * writes it as the card number.
	 */
	public static final String NO_CARD_NUMBER = "-1";
	
	// user creation keys
	public static final String CREATE_USER_KEY        = "create_user_key";
	public static final String CIPHER_TEXT_CREATE_USER_KEY        = "cipher_text_create_user_key";
	public static final String CREATE_USER_ERROR      = "create_user_error";
	public static final String USER_DATA_ERROR      = "user_data_error";
	
	private static final String USER_DATA_KEY       = "user_data";
	private static final String CIPHER_TEXT_KEY     = "cipher_text_key";
	private static final String MECCANICLOCKSTATIONS     = "MECCANICLOCKSTATIONS";
	
	public static final String CREATECARDDATA       = "create_card_data";
	public static final String CITY_DES = "CITY_DES";
	public static final String CITY_ID = "CITY_ID";
	public static final String CITY_NUM = "CITY_NUM";
	
	public static final String ENCCCDATA 			= "enc_cc_data";			
	public static final String EXIT 				= "EXIT";
	public static final String GETTOURDATA 			= "gettourdata";
	public static final String MIXARE_DATASOURCE 			= "mixare_datasource";
	
	public static final String BICINCITTA 			= "Bicincitt\u00e0";
	public static final String MOBIKE 			= "Mobike";
	public static final String HAS_SUBSCRIPTIONS 			= "has_subscription";
	private static final String HAS_BIKES 			= "has_bikes";
	
	
	private static final String ISEXTENDEDENABLED 			= "ISEXTENDEDENABLED";
	public static final int GENOVA_ID = 5055;
	private static final int CICLOPI_VENDOR_ID = 0x11;
	private static final int BICINCITTA_VENDOR_ID = 0x0;
	private static final int BICINCITTABIP_VENDOR_ID = 0x08;
	private static final int TEST_VENDOR_ID = 0x1;
	public static final int VENDOR_ID = 0x2;
	public static final int RETAILER_ID = 0x4;
	private static final int TOBIKE_VENDOR_ID = 0x02;
	private static final String BICINCITTA_VENDOR_USER = "<BICINCITTA_VENDOR_USER>";

	private static final String BICINCITTA_VENDOR_PW = "<BICINCITTA_VENDOR_PW>";
	private static final String CICLOPI_VENDOR_PW = "<CICLOPI_VENDOR_PW>";
	private static final String CICLOPI_VENDOR_USER = "<CICLOPI_VENDOR_USER>";
	private static final String BICINCITTABIP_VENDOR_PW = "<BICINCITTABIP_VENDOR_PW>";
	private static final String BICINCITTABIP_VENDOR_USER = "<BICINCITTABIP_VENDOR_USER>";
	private static final String TEST_VENDOR_PW = "<TEST_VENDOR_PW>";
	private static final String TEST_VENDOR_USER = "<TEST_VENDOR_USER>";
	
	private static final String TOBIKE_VENDOR_PW = "<TOBIKE_VENDOR_PW>";
	private static final String TOBIKE_VENDOR_USER = "<TOBIKE_VENDOR_USER>";

	public static final String RETAILER_ENCRIPT_PW ="<RETAILER_ENCRIPT_PW>";

	private static Preferences innerInstance = null; 
	
	/**
	 * Defaults used by the getters when the matching key has never been written.
	 */
	private SecurePreferences settings    = null;
	private int  stationUpdateModeDefault =   UPDATE_MODE_AUTO;
	private int  stationUpdateIntervalDefault = UPDATE_INTERVAL_1;
	private int  stationOrderModeDefault  =   ORDER_MODE_PROXIMITY;
	

	private Context context    = null;
	private Preferences(Context _context) {
		context  = _context;
		settings = new SecurePreferences(context);
	}
	
	
	/**
	 * Only the context of the first call is kept; later contexts are ignored once the instance
	 * exists.
	 */
	public static Preferences getInstance(Context context) {
		if (innerInstance == null)
			innerInstance = new Preferences(context);
		return innerInstance;
	}

	/**
	 * Returns null when the key is absent, which the typed getters use to pick their defaults.
	 */
	public String get(String key) {
		return settings.getString(key, null);
	}
	
	/**
	 * Any exception during the read yields 0, so an absent key and a stored 0 cannot be told
	 * apart.
	 */
	public int getInteger(String key) {
		int ret = 0;
		try {
			ret = settings.getInt(key, 0);
		} catch (Exception e) {
			
		}
		return ret;
	}

	public boolean containsKey(String key) {
		return settings.contains(key);
	}
	
	/**
	 * Commits synchronously, then reads the key back and logs if it is still present.
	 */
	public void removeKey(String key) {
		Log.d(LABEL, "Remove key '" + key + "'");
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(key);
		if(!editor.commit()) {
			Log.d(LABEL, "ERROR: commit() failed");
		}
		if(containsKey(key)) {
			Log.d("Astro114", "Key " + key+"NOOOO");
		}
	}
	
	/**
	 * Both set overloads use commit, which blocks until written; a false result is only logged,
	 * never reported to the caller.
	 */
	public void set(String key, String value) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		if(!editor.commit()) {
			Log.d(LABEL, "ERROR: commit() failed");
		}
	}
	public void set(String key, int value) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		if(!editor.commit()) {
			Log.d(LABEL, "ERROR: commit() failed");
		}
	}
	
	public int getOrderMode() {
		String value = get(stationOrderModeKey);
		return (value != null ? Integer.parseInt(value) : stationOrderModeDefault);
	}

	public void setOrderMode(int mode) {
		set(stationOrderModeKey, Integer.toString(mode));
	}

	public int getUpdateMode() {
		String value = get(stationUpdateModeKey);
		return (value != null ? Integer.parseInt(value) : stationUpdateModeDefault);
	}

	public void setUpdateMode(int mode) {
		set(stationUpdateModeKey, Integer.toString(mode));
	}

	public int getUpdateInterval() {
		String value = get(stationUpdateIntervalKey);
		return (value != null ? Integer.parseInt(value) : stationUpdateIntervalDefault);
	}

	public void setUpdateInterval(int interval) {
		set(stationUpdateIntervalKey, Integer.toString(interval));	
	}

	/**
	 * Returns an empty string instead of null, which isCredentialsSaved relies on.
	 */
	public String getUsername() {
		String username = get(USERNAME_KEY);
		return (username != null ? username : "");
	}

	
	public void setUsername(String username) {
		Log.d(LABEL, "Store username " + username);
		set(USERNAME_KEY, username);
	}

	public String getPassword() {
		return get(PASSWORD_KEY);
	}
	
	/**
	 * These four getters return fixed values and never read the store; the IDs agree with
	 * VENDOR_ID 0x2 and RETAILER_ID 0x4.
	 */
	public String getVendorID() {
			return "2";
		}
	public String getRetailerID() {
		return "4";
	}
	
	public String getVendorUserName() {
		return "<TOBIKE_VENDOR_USER>";
	}
	
	public String getVendorPassword() {
		return "<TOBIKE_VENDOR_PW>";
	}

	public void setPassword(String password) {
		set(PASSWORD_KEY, password);
	}
	
	/**
	 * Returns 0 when no count was ever saved.
	 */
	public int getPasswordCount() {
		String count = get(PASSWORD_COUNT_KEY);
		return (count != null ? Integer.parseInt(count) : 0);
	}
	public void setPasswordCount(int count) {
		set(PASSWORD_COUNT_KEY, Integer.toString(count));
	}
	
	public void resetPasswordCount() {
		set(PASSWORD_COUNT_KEY, Integer.toString(DEFAULT_PASSWORD_COUNT));
	} 
	
	public String getCardID() {
		String card = get(CARD_NUMBER_KEY);
		return (card != null ? card : "");
	}
	
	public void setCardID(String cardNumber) {
		set(CARD_NUMBER_KEY, cardNumber);
	}
	
	/**
	 * True only when username, password, card and count all exist and the count lies in 1..10; for
	 * example a count of "0" or "11" gives false and "10" gives true.
	 */
	public boolean canUnlock() {
		boolean result = false;

		if(get(USERNAME_KEY) != null && get(PASSWORD_KEY) != null && get(CARD_NUMBER_KEY) != null && get(PASSWORD_COUNT_KEY) != null) {
			int count = Integer.parseInt(get(PASSWORD_COUNT_KEY));
			if(count > 0 && count <= DEFAULT_PASSWORD_COUNT)
				result = true;
		}
		
		return result;
	}
	
	public boolean canGetList() {
		return true;
	}

	/**
	 * Returns an empty string when nothing was saved.
	 */
	public CharSequence getCipherText() {
		String cipherText = get(CIPHER_TEXT_KEY);
		return (cipherText != null ? cipherText : "");
	}

	public void setCipherText(String encryptedValue) {
		set(CIPHER_TEXT_KEY, encryptedValue);
		
	}

	/**
	 * The whole record is saved first, then fields are read by position; fields 0 and 1 are not
	 * used here. For "a;b;-1" the subscription flag is removed; for "a;b;7;99;2" the flag is set
	 * to 1, the card becomes "99" and bikes in charge 2. A fifth field that does not parse is
	 * saved as -1.
	 */
	public void setUserData(String userData) {
		Log.d(LABEL, "setUserData: "+userData);
		set(USER_DATA_KEY , userData);
		String[] userDataArray = userData.split(";");
		if(userDataArray.length>2) {
			if (userDataArray[2].equalsIgnoreCase(NO_CARD_NUMBER)) {
				removeKey(HAS_SUBSCRIPTIONS);
			} else {
				set(HAS_SUBSCRIPTIONS, 1);
			}
		}
		if(userDataArray.length>3) set(CARD_NUMBER_KEY, userDataArray[3]);
		if(userDataArray.length>4) {
			int bikesInCharge = -1;
			try {
				bikesInCharge =  Integer.parseInt(userDataArray[4]);
			} catch (Exception e) {
				Log.e(LABEL, "setUserData bikes in charge: "+userDataArray[4]);
			}
			setBikesInCharge(bikesInCharge);
		}
		
	}

	public void removeBikesInCharge() {
		removeKey(HAS_BIKES);
		
	}
	/**
	 * A stored -1 or 0 counts as no bikes, as does a missing key.
	 */
	public boolean hasBikesInCharge() {
		return containsKey(HAS_BIKES) && getInteger(HAS_BIKES) > 0;
	}

	/**
	 * Null stored data gives {""}; the USER_DATA_ERROR marker, matched ignoring case, gives
	 * {"USER_DATA_ERROR"}; otherwise the text is split on ';' if it contains one, else on '|', so
	 * "x|y" gives {"x","y"}. String.split drops trailing empty fields.
	 */
	public String[] getUserData() {
		String[] userDataA = {""};
		String userData  = get(USER_DATA_KEY);
		if(userData == null) {
			
		} else {
			if (userData.equalsIgnoreCase(USER_DATA_ERROR))
				userDataA[0] =  "USER_DATA_ERROR";
			else {
				
				if(userData.contains(";")) {
				userDataA  = userData.split(";");
				
				} else {
				userDataA  = userData.split("\\|");
				
				}
			}
		}
		return userDataA;
	}


	/**
	 * The account fields are first blanked, then the flags removed, and username and password are
	 * finally written again with null.
	 */
	public void clearUserData() {
		Log.w(LABEL, "clearUserData");
		set(CIPHER_TEXT_CREATE_USER_KEY, "");
		set(CIPHER_TEXT_KEY, "");
	
		set(CARD_NUMBER_KEY, "-1");
		set(USERNAME_KEY, "");
		set(PASSWORD_KEY, "");
		set(USER_DATA_KEY, "");
		removeKey(HAS_SUBSCRIPTIONS);
		removeKey(HAS_BIKES);
		setUsername(null);
		setPassword(null);
		
	}


	/**
	 * A username of one character counts as not saved, as does an empty one.
	 */
	public boolean isCredentialsSaved() {
		return getUsername().length()>1;
	}


	/**
	 * Stored as the strings "true" or "false" under a literal key.
	 */
	public void saveCredentials(boolean check) {
		if(check)
		set("saveCredentials","true");
		else
		set("saveCredentials","false");
	}


	/**
	 * True only when 1 is stored; an absent key reads as 0 and gives false.
	 */
	public boolean isExtendedEnabled() {
		boolean ret = false;
		if(getInteger(ISEXTENDEDENABLED)==1)
			ret = true;
		else if(getInteger(ISEXTENDEDENABLED)==0)
			ret = false;
		
		Log.d(LABEL, "isExtendedEnabled "+ret);
		return ret;
	}


	/**
	 * Returns -1 when the key has never been written or has been removed.
	 */
	public int getBikesInCharge() {
		int ret = -1;
		if(containsKey(HAS_BIKES)) {
			ret = getInteger(HAS_BIKES);
		} else
			Log.e(LABEL, "getBikesInCharge ERROR key not found");
		
		Log.d(LABEL, "getBikesInCharge "+ret);
		return ret;
	}


	public void extendedEnabled(boolean check) {
		if(check)
			set(ISEXTENDEDENABLED,1);
			else
			set(ISEXTENDEDENABLED,0);
	}


	/**
	 * This and mechanickLockStations store 1 or 0; the matching has* getters return true only for
	 * 1.
	 */
	public void userAccountCreationModeSMS(boolean enabled) {
		if(enabled)
			set(USER_CREATION_MODE_SMS,1);
			else
			set(USER_CREATION_MODE_SMS,0);
	}
	
	public void mechanickLockStations(boolean check) {
		if(check)
			set(MECCANICLOCKSTATIONS,1);
			else
			set(MECCANICLOCKSTATIONS,0);
	}
	
	public boolean hasMechanicLockStations() {
		boolean ret = false;
		if(getInteger(MECCANICLOCKSTATIONS)==1)
			ret = true;
		else if(getInteger(MECCANICLOCKSTATIONS)==0)
			ret = false;
		return ret;
	}
	
	public boolean hasUserCreationModeSMS() {
		boolean ret = false;
		if(getInteger(USER_CREATION_MODE_SMS)==1)
			ret = true;
		else if(getInteger(USER_CREATION_MODE_SMS)==0)
			ret = false;
		return ret;
	}
	
	
	/**
	 * Returns an empty string unless the key exists.
	 */
	public String getLockBikeResult() {
		String ret = "";
		if(containsKey("lockBikeResult"))
			ret =  get("lockBikeResult");
		return ret;
	}


	public void setBikesInCharge(int bikesInCharge) {
		Log.d(LABEL, "setBikesInCharge "+bikesInCharge);
		set(HAS_BIKES,bikesInCharge);
	}


	/**
	 * Returns the stored city identifier, which the station updater needs before it asks for a
	 * full list, or an empty string.
	 */
	public String getCity() {
		String ret= "";
		if(containsKey(CITY_ID)) {
			ret =  get(CITY_ID);
		}
		return ret;
	
	
	}


}
