/*
 * Builds XML request bodies for a bike-sharing web service from asset templates, sends them as
 * POST requests through HttpManager, and routes each reply back to the handler that asked for it.
 * Each sendRequest overload maps an action name to a service URL and fills the template's ${...}
 * placeholders from Preferences and StationManager. It then stores the caller's handler in the
 * static requests map under a fresh time-based key. onResponseReceived takes that key with the URL
 * and raw body, repairs some characters, and pulls out the text content with TurinBikeXmlParser.
 * It then picks a parser and a handler callback by comparing the URL with the SERVICE_URL
 * constants.
 */
package it.torino.bike.engine;

import android.content.Context;

import it.torino.bike.interfaces.CityRequestHandler;
import it.torino.bike.interfaces.HttpHandler;
import it.torino.bike.interfaces.LogInRequestHandler;
import it.torino.bike.interfaces.StationRequestHandler;
import it.torino.bike.objects.City;
import it.torino.bike.objects.Station;
import it.torino.bike.util.Log;
import it.torino.bike.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Hands this one instance to HttpManager as the callback for every request, and keeps the pending
 * handlers and the key counter as static state shared by all overloads.
 */
public class TurinBikeService implements HttpHandler {

	/**
	 * onResponseReceived matches replies to these URLs by exact string equality, so each action
	 * must keep its own distinct URL.
	 */
	public static final String SERVICE_URL_SUBSCRIPTION_LIST = "http://api.bikeshare.example/service.asmx?op=ElencoAbbonamentiPerComune";
	public static final String SERVICE_URL_CHALLENGE = "http://api.bikeshare.example/service.asmx?op=ChallengeRequest";
	public static final String SERVICE_URL_CREATE_CARD = "http://api.bikeshare.example/service.asmx?op=CreazioneTesseraAPP";

	/**
	 * Each action name is also the base name of its template asset,
	 * soap/json-request/<action>.xml, so renaming an action means renaming that asset too.
	 */
	public static final String SERVICE_ACTION_SUBSCRIPTION_LIST = "ElencoAbbonamentiPerComune";
	public static final String SERVICE_ACTION_CHALLENGE = "ChallengeRequest";
	public static final String SERVICE_ACTION_CREATE_CARD = "CreazioneTesseraAPP";

	/**
	 * Only the station overload sends this as an explicit Content-Type header.
	 */
	public static final String REQUEST_MIMETYPE = "text/xml;charset=\"UTF-8\"";
	public static final String LABEL = TurinBikeService.class.getSimpleName();
	private static TurinBikeService innerInstance = null;
	/**
	 * Stays null until the constructor runs; each sendRequest calls getInstance() while building
	 * its HttpManager call, which comes before requests.put, so the map exists by then.
	 */
	private static HashMap<Long, Object> requests = null;
	/**
	 * Read and written only inside the synchronized newRequestKey.
	 */
	private static long lastRequestKey = 0;

	public static final String SERVICE_ACTION_LIST_STATIONS_COMPACT = "ElencoStazioniSemplicePerComuneJSON";
	public static final String SERVICE_ACTION_LIST_STATIONS = "ElencoStazioniPerComuneJSON"; // Complete
	public static final String SERVICE_ACTION_CITY_LIST = "ElencoComuniPerPortaleAPP";

	public static final String SERVICE_URL_LIST_STATIONS_COMPACT = "http://api.bikeshare.example/service.asmx?op=ElencoStazioniSemplicePerComuneJSON";
	public static final String SERVICE_URL_LIST_STATIONS = "http://api.bikeshare.example/service.asmx?op=ElencoStazioniPerComuneJSON";
	public static final String SERVICE_URL_LOCK_BIKE = "http://api.bikeshare.example/service.asmx?op=MobileReturnBike";
	public static final String SERVICE_URL_GET_TOUR_LIST = "http://api.bikeshare.example/service.asmx?op=ViaggiUtenteAPP";
	public static final String SERVICE_URL_GET_CITY_LIST = "http://api.bikeshare.example/service.asmx?op=ElencoComuniPerPortaleAPP";

	public static final String SERVICE_ACTION_GET_RANDOM_KEY = "GetRandomKey";
	public static final String SERVICE_ACTION_UNLOCK_BIKE = "MobileGetBike";
	public static String SERVICE_ACTION_LOCK_BIKE = "MobileReturnBike";
	public static final String SERVICE_ACTION_CREATE_USER_APP = "CreazioneUtenteAPP";
	public static final String SERVICE_ACTION_GET_USER_APP = "DatiUtenteAPP";
	public static final String SERVICE_ACTION_TOUR_LIST = "ViaggiUtenteAPP";

	public static final String SERVICE_URL_GET_RANDOM_KEY = "http://api.bikeshare.example/service.asmx?op=GetRandomKey";
	public static final String SERVICE_URL_UNLOCK_BIKE = "http://api.bikeshare.example/service.asmx?op=MobileGetBike";
	public static final String SERVICE_URL_CREATE_USER_APP = "http://api.bikeshare.example/service.asmx?op=CreazioneUtenteAPP";
	public static final String SERVICE_URL_GET_USER_APP = "http://api.bikeshare.example/service.asmx?op=DatiUtenteAPP";

	private TurinBikeService() {
		requests = new HashMap<Long, Object>();
	}

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static TurinBikeService getInstance() {
		if (innerInstance == null)
			innerInstance = new TurinBikeService();
		return innerInstance;
	}

	/**
	 * The time in milliseconds, made unique among the requests
	 */
	private static synchronized long newRequestKey() {
		// Keys strictly increase even within one millisecond: if lastRequestKey is 1000 and the
		// clock reads 1000, the key is 1001; if the clock reads 5000, it is 5000.
		lastRequestKey = Math.max(lastRequestKey + 1, System.currentTimeMillis());
		return lastRequestKey;
	}

	/********************************************************************************/
	/***********************************
	 * REQUEST TO CITY *
	 ***********************************/
	/********************************************************************************/
	public static void sendRequest(Context context, String action,
			StationRequestHandler requestHandler) {
		// Handles the two station actions; the handler's setStations or updateStations is called
		// later from onResponseReceived.
		try {

			// This overload is the only one that passes a header map to HttpManager.
			HashMap<String, String> httpHeaders = new HashMap<String, String>();
			httpHeaders.put("Content-Type", REQUEST_MIMETYPE);

			String url = null;
			if (action.equals(TurinBikeService.SERVICE_ACTION_LIST_STATIONS))
				url = TurinBikeService.SERVICE_URL_LIST_STATIONS;
			else if (action
					.equals(TurinBikeService.SERVICE_ACTION_LIST_STATIONS_COMPACT))
				url = TurinBikeService.SERVICE_URL_LIST_STATIONS_COMPACT;
			else
				Log.e(LABEL, "Action unknown");

			long requestKey = newRequestKey();
			// The template is loaded while the arguments are evaluated, so if the asset read
			// throws, nothing is sent and no handler is registered.
			HttpManager.getInstance(context).sendRequest("POST", url,
					httpHeaders,
					loadRequestContentFromFile(context, action), requestKey,
					TurinBikeService.getInstance());
			// Registers the handler under the same key given to HttpManager, which is how
			// onResponseReceived finds it again.
			requests.put(requestKey, requestHandler);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/********************************************************************************/
	/***********************************
	 * REQUEST TO USER *
	 ***********************************/
	/********************************************************************************/

	public static void sendRequest(Context context, String action,
			LogInRequestHandler requestHandler) {

		// Covers the eight user and bike actions; every reply for them goes to
		// LogInRequestHandler.setKeyOnResponse with a result name chosen in onResponseReceived.
		try {

			String url = null;
			if (action.equals(TurinBikeService.SERVICE_ACTION_GET_RANDOM_KEY))
				url = TurinBikeService.SERVICE_URL_GET_RANDOM_KEY;
			else if (action
					.equals(TurinBikeService.SERVICE_ACTION_UNLOCK_BIKE))
				url = TurinBikeService.SERVICE_URL_UNLOCK_BIKE;
			else if (action.equals(TurinBikeService.SERVICE_ACTION_LOCK_BIKE))
				url = TurinBikeService.SERVICE_URL_LOCK_BIKE;
			else if (action
					.equals(TurinBikeService.SERVICE_ACTION_CREATE_USER_APP))
				url = TurinBikeService.SERVICE_URL_CREATE_USER_APP;
			else if (action
					.equals(TurinBikeService.SERVICE_ACTION_GET_USER_APP))
				url = TurinBikeService.SERVICE_URL_GET_USER_APP;
			else if (action
					.equals(TurinBikeService.SERVICE_ACTION_SUBSCRIPTION_LIST))
				url = TurinBikeService.SERVICE_URL_SUBSCRIPTION_LIST;
			else if (action
					.equals(TurinBikeService.SERVICE_ACTION_CREATE_CARD))
				url = TurinBikeService.SERVICE_URL_CREATE_CARD;
			else if (action.equals(TurinBikeService.SERVICE_ACTION_TOUR_LIST))
				url = TurinBikeService.SERVICE_URL_GET_TOUR_LIST;
			else
				Log.e(LABEL, "Action unknown");

			long requestKey = newRequestKey();
			String requestContent = loadRequestContentFromFile(context, action);
			Log.d(LABEL, "Request URL: " + url);
			Log.d(LABEL, "Request Content length: " + requestContent.length());

			// Unlike the station overload, this call passes no header map.
			HttpManager.getInstance(context).sendRequest("POST", url,
					requestContent, requestKey, TurinBikeService.getInstance());
			requests.put(requestKey, requestHandler);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/********************************************************************************/
	/***********************************
	 * REQUEST TO CITY *
	 ***********************************/
	/********************************************************************************/

	public static void sendRequest(Context context, String action,
			CityRequestHandler requestHandler) {
		// Maps only SERVICE_ACTION_CITY_LIST; its reply is parsed by getCityList and delivered
		// through setCities.
		try {

			String url = null;
			if (action.equals(SERVICE_ACTION_CITY_LIST))
				url = SERVICE_URL_GET_CITY_LIST;
			else
				Log.e(LABEL, "Action unknown");

			long requestKey = newRequestKey();
			String requestContent = loadRequestContentFromFile(context, action);
			Log.d(LABEL, "URL: " + url);
			HttpManager.getInstance(context).sendRequest("POST", url,
					requestContent, requestKey, TurinBikeService.getInstance());
			requests.put(requestKey, requestHandler);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private static String formatRequestContent(Context context,
			String serviceAction) throws IOException {
		return loadRequestContentFromFile(context, serviceAction);
	}

	/**
	 * Reads the action's template and substitutes its placeholders; String.replace swaps every
	 * occurrence and leaves the text as it is when a placeholder is absent.
	 */
	private static String loadRequestContentFromFile(Context context,
			String serviceAction) throws IOException {
		byte buf[] = null;

		if (context == null)
			Log.e(LABEL, "loadRequestContentFromFile: Context null!!!");

		// For example, "GetRandomKey" reads soap/json-request/GetRandomKey.xml.
		String xmlRequest = "soap/json-request/" + serviceAction + ".xml";

		// AssetManager.open throws an IOException for a missing asset, which ends up in the
		// calling sendRequest's catch.
		InputStream isRequestContent = context.getAssets().open(xmlRequest);

		if (isRequestContent == null)
			Log.e(LABEL, xmlRequest + " not found!!!");

		buf = Util.readFromAssetStream(isRequestContent);

		// Decodes the bytes with the platform default charset.
		String requestFormatted = new String(buf);

		if (serviceAction.equals(SERVICE_ACTION_LIST_STATIONS)) {
			Preferences.getInstance(context).get("CITY_ID");

			// Both station actions fill the same three placeholders, using the vendor credentials
			// and the CITY_ID preference.
			requestFormatted = requestFormatted.replace("${username}",
					Preferences.getInstance(context).getVendorUserName());
			requestFormatted = requestFormatted.replace("${password}",
					Preferences.getInstance(context).getVendorPassword());
			requestFormatted = requestFormatted.replace("${id}", Preferences
					.getInstance(context).get("CITY_ID"));

		} else if (serviceAction.equals(SERVICE_ACTION_LIST_STATIONS_COMPACT)) {

			requestFormatted = requestFormatted.replace("${username}",
					Preferences.getInstance(context).getVendorUserName());
			requestFormatted = requestFormatted.replace("${password}",
					Preferences.getInstance(context).getVendorPassword());
			requestFormatted = requestFormatted.replace("${id}", Preferences
					.getInstance(context).get("CITY_ID"));
		} else if (serviceAction.equals(SERVICE_ACTION_CHALLENGE)) {

			requestFormatted = requestFormatted.replace("${username}",
					Preferences.getInstance(context).getUsername());
		}

		else if (serviceAction.equals(SERVICE_ACTION_UNLOCK_BIKE)) {
			// The station and place values are joined to "" so that any value type becomes text.
			requestFormatted = requestFormatted.replace("${cipherText}",
					Preferences.getInstance(context).getCipherText());
			requestFormatted = requestFormatted.replace("${username}",
					Preferences.getInstance(context).getUsername());
			requestFormatted = requestFormatted.replace("${station}", ""
					+ StationManager.getInstance(context).getCurrentStation());
			requestFormatted = requestFormatted.replace("${place}", ""
					+ StationManager.getInstance(context).getCurrentPlace());
		} else if (serviceAction.equals(SERVICE_ACTION_LOCK_BIKE)) {
			// Lock fills the same four placeholders as unlock.
			requestFormatted = requestFormatted.replace("${cipherText}",
					Preferences.getInstance(context).getCipherText());
			requestFormatted = requestFormatted.replace("${username}",
					Preferences.getInstance(context).getUsername());
			requestFormatted = requestFormatted.replace("${station}", ""
					+ StationManager.getInstance(context).getCurrentStation());
			requestFormatted = requestFormatted.replace("${place}", ""
					+ StationManager.getInstance(context).getCurrentPlace());
		} else if (serviceAction.equals(SERVICE_ACTION_GET_RANDOM_KEY)) {

			requestFormatted = requestFormatted.replace("${username}",
					Preferences.getInstance(context).getUsername());
		} else if (serviceAction.equals(SERVICE_ACTION_GET_USER_APP)) {

			requestFormatted = requestFormatted.replace("${username}",
					Preferences.getInstance(context).getUsername());
			// This template and the ones below use ${strCipherText}, not ${cipherText}, so the
			// name must match the asset.
			requestFormatted = requestFormatted.replace("${strCipherText}",
					Preferences.getInstance(context).getCipherText());

		} else if (serviceAction.equals(SERVICE_ACTION_CITY_LIST)) {
			requestFormatted = requestFormatted.replace("${username}",
					Preferences.getInstance(context).getVendorUserName());
			requestFormatted = requestFormatted.replace("${password}",
					Preferences.getInstance(context).getVendorPassword());
			// The city list uses the vendor ID here, where the station requests use CITY_ID.
			requestFormatted = requestFormatted.replace("${id}", Preferences
					.getInstance(context).getVendorID());
		} else if (serviceAction.equals(SERVICE_ACTION_CREATE_USER_APP)) {

			requestFormatted = requestFormatted.replace("${strCipherText}",
					Preferences.getInstance(context).getCipherText());

		} else if (serviceAction.equals(SERVICE_ACTION_SUBSCRIPTION_LIST)) {

			requestFormatted = requestFormatted.replace("${strCipherText}",
					Preferences.getInstance(context).getCipherText());

		}

		else if (serviceAction.equals(SERVICE_ACTION_CREATE_CARD)) {
			requestFormatted = requestFormatted.replace("${strCipherText}",
					Preferences.getInstance(context)
							.get("create_card_data"));
			requestFormatted = requestFormatted.replace("${strCipherText1}",
					Preferences.getInstance(context)
							.get("enc_cc_data"));
			// Both stored values are cleared once they are copied into the body, so each one feeds
			// a single create-card request.
			Preferences.getInstance(context).set(
					"enc_cc_data", null);
			Preferences.getInstance(context).set(
					"create_card_data", null);
		} else if (serviceAction.equals(SERVICE_ACTION_TOUR_LIST)) {

			requestFormatted = requestFormatted.replace("${strText}",
					Preferences.getInstance(context).get(
							"gettourdata"));
			// Cleared after use, like the create-card data.
			Preferences.getInstance(context).set(
					"gettourdata", null);

		}

		return requestFormatted;
	}

	@Override
	public void onResponseReceived(long key, String url, String responseData) {
		if (responseData != null) {
			// Character repair must run before parsing, because the parser sees only the repaired
			// text.
			String serviceOutputString = translate(responseData);
			TurinBikeXmlParser xmlParser;
			try {
				xmlParser = new TurinBikeXmlParser(new ByteArrayInputStream(
						serviceOutputString.getBytes()));

				// Holds the text of every element joined together; the helpers below strip
				// surrounding quotes and split it.
				StringBuffer data = xmlParser.getData();

				if (url.equals(SERVICE_URL_LIST_STATIONS)) {
					Station[] stations = getStationList(data);
					// When getStationList returns null, which happens for empty data, the handler
					// stays registered and the fallback below handles it.
					if (stations != null) {
						StationRequestHandler stationRequestHandler = (StationRequestHandler) requests
								.remove(key);
						stationRequestHandler.setStations(stations);
					}
				} else if (url.equals(SERVICE_URL_LIST_STATIONS_COMPACT)) {

					Station[] stations = getStationListCompact(data);
					if (stations != null) {
						StationRequestHandler stationRequestHandler = (StationRequestHandler) requests
								.remove(key);
						stationRequestHandler.updateStations(stations);
					}
				} else if (url.equals(SERVICE_URL_GET_RANDOM_KEY)) {
					String randomKey = cleanResponseData(data);
					if (randomKey != null) {
						LogInRequestHandler loginRequestHandler = (LogInRequestHandler) requests
								.remove(key);
						loginRequestHandler.setKeyOnResponse(
								"randomKey", randomKey);
					}
				} else if (url.equals(SERVICE_URL_CREATE_USER_APP)) {

					// Create-user, subscription, create-card and tour replies go to the handler
					// without a null check, because cleanResponseData returns a String for every
					// input.
					String randomKey = cleanResponseData(data);

					LogInRequestHandler loginRequestHandler = (LogInRequestHandler) requests
							.remove(key);
					loginRequestHandler.setKeyOnResponse(
							"createUserAppDataResult", randomKey);

				} else if (url.equals(SERVICE_URL_SUBSCRIPTION_LIST)) {
					Log.i(LABEL, "Response from " + SERVICE_URL_SUBSCRIPTION_LIST);
					String subsList = cleanResponseData(data);

					LogInRequestHandler loginRequestHandler = (LogInRequestHandler) requests
							.remove(key);
					loginRequestHandler
							.setKeyOnResponse(
									"subscriptionListResult",
									subsList);

				} else if (url.equals(SERVICE_URL_CREATE_CARD)) {

					String randomKey = cleanResponseData(data);

					LogInRequestHandler loginRequestHandler = (LogInRequestHandler) requests
							.remove(key);
					loginRequestHandler.setKeyOnResponse(
							"createCardResult", randomKey);

				} else if (url.equals(SERVICE_URL_GET_USER_APP)) {

					String userData = cleanResponseData(data);

					if (userData != null) {
						Log.d(LABEL, "userData: " + userData);
						LogInRequestHandler loginRequestHandler = (LogInRequestHandler) requests
								.remove(key);
						loginRequestHandler.setKeyOnResponse(
								"userData", userData);
					}
				} else if (url.equals(SERVICE_URL_UNLOCK_BIKE)) {

					String unlockRequest = cleanResponseData(data);

					if (unlockRequest != null) {
						Log.d(LABEL, "unlockBikeResult:" + unlockRequest);
						LogInRequestHandler loginRequestHandler = (LogInRequestHandler) requests
								.remove(key);
						loginRequestHandler.setKeyOnResponse(
								"unlockBikeResult", unlockRequest);
					}
				} else if (url.equals(SERVICE_URL_LOCK_BIKE)) {

					String lockRequest = cleanResponseData(data);

					if (lockRequest != null) {
						Log.d(LABEL, "lockBikeResult:" + lockRequest);
						LogInRequestHandler loginRequestHandler = (LogInRequestHandler) requests
								.remove(key);
						loginRequestHandler.setKeyOnResponse(
								"lockBikeResult", lockRequest);
					}
				} else if (url.equals(SERVICE_URL_GET_CITY_LIST)) {
					City[] cities = getCityList(data);

					if (cities != null) {
						Log.d(LABEL, "SERVICE_URL_GET_CITY_LIST:" + data);
						CityRequestHandler cityRequestHandler = (CityRequestHandler) requests
								.remove(key);
						cityRequestHandler.setCities(cities);
					}
				} else if (url.equals(SERVICE_URL_GET_TOUR_LIST)) {
					Log.i(LABEL, "Response from " + SERVICE_URL_GET_TOUR_LIST);
					String toursListJsonFormatted = cleanResponseData(data);

					LogInRequestHandler loginRequestHandler = (LogInRequestHandler) requests
							.remove(key);
					loginRequestHandler
							.setKeyOnResponse(
									"tourListResult",
									toursListJsonFormatted);
					
				} else {
					// An unrecognised URL leaves the handler in the map for the fallback below.
					Log.e(LABEL, "Unknow url " + url);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}
		// no response, or one that could not be read
		if (requests != null && requests.get(key) != null) {
			try {
				StationRequestHandler stationRequestHandler = (StationRequestHandler) requests.remove(key);
				// Signals "no data" to station handlers by passing null.
				stationRequestHandler.updateStations(null);
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Works on the raw body before XML parsing: it turns the &#160; entity into a plain space and
	 * a backtick into an apostrophe.
	 */
	private String translate(String in) {
		String out = in;
		out = out.replace("&#160;", " ");
		out = out.replace("`", "'");

		// repair UTF-8 sequences decoded as single-byte characters
		for (int s = 0; s < out.length(); s++) {
			// Each two-character match collapses into one character, so later text shifts left by
			// one; the check then continues at the same index.
			if (out.charAt(s) == '\u00c3' && out.charAt(s + 1) == '\u00a0') {
				out = out.substring(0, s) + "\u00e0" + out.substring(s + 2);
			}
			if (out.charAt(s) == '\u00c2' && out.charAt(s + 1) == '\u00b4') {
				out = out.substring(0, s) + "'" + out.substring(s + 2);
			}

		}

		return out;

	}

	/**
	 * Uses a new CityManager as the handler, so the parsed cities reach its setCities.
	 */
	public void retriveCityList(Context context) {
		Log.d(LABEL, "retriveCityList");
		CityManager cm = new CityManager(context);
		sendRequest(context, SERVICE_ACTION_CITY_LIST, cm);
	}

	/**
	 * Strips one pair of surrounding quotes, splits records on '|' and fields on ';', and builds a
	 * Station from each record. Example: "1;A;B;3;x;y;z" gives one Station whose fourth argument
	 * is the int 3.
	 */
	private Station[] getStationList(StringBuffer data) {
		String temp;
		Station[] stations = null;
		if (data.length() > 0) {
			if (data.charAt(0) == '"' && data.charAt(data.length() - 1) == '"') {
				temp = data.substring(1, data.length() - 1);
			} else {
				temp = data.toString();
			}

			// Splitting "" would return one empty record, so an empty body such as "\"\"" yields a
			// zero-length array instead.
			String[] stationElements = (temp.length() > 0 ? temp.split("[|]") : new String[0]);

			stations = new Station[stationElements.length];
			for (int j = 0; j < stationElements.length; j++) {
				// Each record must have at least seven fields, and the fourth must parse as an
				// int.
				String[] stationFields = stationElements[j].split("[;]");

				Station station = new Station(stationFields[0],
						stationFields[1],
						stationFields[2],
						Integer.parseInt(stationFields[3]), stationFields[4],
						stationFields[5], stationFields[6]);

				stations[j] = station;
			}

			Log.d(LABEL, "found " + stations.length + " stations");
			return stations;
		} else
			return stations;
	}

	/**
	 * Each record needs at least three ';' fields; a fourth and fifth are optional and default to
	 * "". With fewer than three fields the array slot stays null.
	 */
	private City[] getCityList(StringBuffer data) {
		String temp;
		City[] cities = null;
		if (data.length() > 0) {
			if (data.charAt(0) == '"' && data.charAt(data.length() - 1) == '"') {
				temp = data.substring(1, data.length() - 1);
			} else {
				temp = data.toString();
			}

			String[] cityElements = temp.split("[|]");

			cities = new City[cityElements.length];

			for (int j = 0; j < cityElements.length; j++) {
				String[] cityFields = cityElements[j].split("[;]");

				if (cityFields.length > 1)
					cityFields[1] = Util.cleanString(cityFields[1]);

				if (cityFields.length > 2) {
					City city = new City(cityFields[0], cityFields[1],
							cityFields[2],

							"", "");

					cities[j] = city;
				}

				else
					Log.e(LABEL, "Errror on getCityList");

				// The City is rebuilt as more fields turn out to be present; for "7;N;X;1" the
				// last build uses fields 0 to 3 and "".
				if (cityFields.length > 3) {
					City city = new City(cityFields[0], cityFields[1],
							cityFields[2],
							cityFields[3],
							"");

					cities[j] = city;
				}

				else
					Log.w(LABEL, "No machanic lock info field");

				if (cityFields.length > 4) {
					City city = new City(cityFields[0], cityFields[1],
							cityFields[2],
							cityFields[3],
							cityFields[4]);

					cities[j] = city;
				} else
					Log.w(LABEL, "No machanic lock info field");

			}

			Log.d(LABEL, "found " + cities.length + " cities");
			return cities;
		} else
			Log.e(LABEL, "getCityList lenght 0");

		return cities;
	}

	/**
	 * Returns null for empty data, which makes the fallback call updateStations(null). Otherwise
	 * each record needs three fields, the second an int.
	 */
	private Station[] getStationListCompact(StringBuffer data) {
		String temp;

		if (data.length() == 0)
			return null;
		if (data.charAt(0) == '"' && data.charAt(data.length() - 1) == '"') {
			temp = data.substring(1, data.length() - 1);
		} else {
			temp = data.toString();
		}

		String[] stationElements = (temp.length() > 0 ? temp.split("[|]") : new String[0]);
		Station[] stations = new Station[stationElements.length];
		for (int j = 0; j < stationElements.length; j++) {
			String[] stationFields = stationElements[j].split("[;]");

			Station station = new Station(stationFields[0],
					Integer.parseInt(stationFields[1]),
					stationFields[2]);

			stations[j] = station;
		}

		Log.d(LABEL, "updated " + stations.length + " stations");

		return stations;
	}

	/**
	 * Strips one pair of surrounding quotes and never returns null: "\"abc\"" becomes "abc", and
	 * an empty buffer becomes "".
	 */
	private String cleanResponseData(StringBuffer data) {
		String temp;
		if (data.length() > 0 && data.charAt(0) == '"' && data.charAt(data.length() - 1) == '"') {
			temp = data.substring(1, data.length() - 1);
		} else {
			temp = data.toString();
		}
		return temp;
	}
}
