package it.torino.bike.engine;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import it.torino.bike.interfaces.HttpHandler;
import it.torino.bike.interfaces.StationRequestHandler;
import it.torino.bike.objects.Position;
import it.torino.bike.util.Log;
import it.torino.bike.util.PolyUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/***
 *This class is used for sending requests to retrive Route...
 *It sends requests to the Google Web Servers and retrives the 
 *Polyline(as string) and the instructions after parsing...
 *
 */
public class GoogleMapService implements HttpHandler {

	private static final String DEFAULT_LANGUAGE = "it";

	public static final int SERVICE_ACTION_GET_ROUTE = 0;

	public static final String DISPLAY_MODE_MAP = "m";
	public static final String DISPLAY_MODE_SATELLITE = "k";
	public static final String DISPLAY_MODE_HYBRID = "h";
	public static final String DISPLAY_MODE_TERRAIN = "p";
	public static final String DISPLAY_MODE_GOOGLE_EARTH = "e";

	public static final String ROUTE_TYPE_BIKE = "bicycling";
	public static final String ROUTE_TYPE_CAR = "driving";
	public static final String ROUTE_TYPE_WALK = "walking";

	public static final String SERVICE_URL_GET_ROUTE = "http://maps.googleapis.com/maps/api/directions/xml?";
	public static final String REQUEST_MIMETYPE = "text/xml";

	public static final String LABEL = GoogleMapService.class.getSimpleName();
	
	private static GoogleMapService innerInstance = null;
	/**
	 * This map is used to match keys and request handlers.
	 */
	private static HashMap<Long, StationRequestHandler> requests = null;

	/**
	 * The static request map is created here, so it stays null until getInstance() first runs.
	 */
	private GoogleMapService() {
		//nothing to do here except for initialization
		requests = new HashMap<Long, StationRequestHandler>();
	}

	public static GoogleMapService getInstance() {
		if (innerInstance == null)
			innerInstance = new GoogleMapService();
		return innerInstance;
	}

	/**
	 * This method is used to send the request to the service.
	 * 
	 * @param serviceId
	 *            : denotes the id of the service.
	 * 
	 * @param originP
	 *            : the starting position
	 * 
	 * @param destP
	 *            : the destination position
	 * 
	 * @param handler
	 *            is the result handler.
	 * 
	 * @param serviceType
	 *            type of route
	 */
	public static void sendRequest(Context context, int serviceId, Position originP, Position destP, String serviceType, StationRequestHandler handler) {
		StringBuffer requestURL = null;
		try {
			// http headers (no headers currently used)
			HashMap<String, String> headers = new HashMap<String, String>();
			switch (serviceId) {
			case SERVICE_ACTION_GET_ROUTE:
				 // Example of the appended query:
				 // language=it&origin=45.07,7.68&destination=45.06,7.66&mode=bicycling&sensor=false&units=metric.
				 requestURL = new StringBuffer(SERVICE_URL_GET_ROUTE);
				 requestURL.append("language=" + DEFAULT_LANGUAGE);
				 requestURL.append("&");
				 requestURL.append("origin=" + originP.latitude + "," + originP.longitude); 
				 requestURL.append("&");
				 requestURL.append("destination=" + destP.latitude + "," + destP.longitude);
				 requestURL.append("&");
				 requestURL.append("mode=" + serviceType); 
				 requestURL.append("&");
				 requestURL.append("sensor=false");
				 requestURL.append("&");
				 requestURL.append("units=metric");
				 
				 System.out.println(requestURL);
				break;
				
			}
			// Stays null for any serviceId other than SERVICE_ACTION_GET_ROUTE, so nothing is sent
			// and the handler is not called.
			if (requestURL != null) {
				// generating a new request key
				long key = System.currentTimeMillis();
				// sending request
				HttpManager.getInstance(context).sendRequest("GET", requestURL.toString(), headers, null, key, GoogleMapService.getInstance());
				// Calling getInstance() in the request above guarantees the map exists before this
				// put.
				requests.put(key, handler);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// A failure while building or sending is reported to the handler as an all-null path.
			handler.setPath(null, null, null);
		}
	}

	/**
	 * This method is called as soon as the response from the service is available.
	 * 
	 * @param requestKey
	 *            is the request key read.
	 * 
	 * @param responseURL
	 *            is the request URL.
	 * 
	 * @param responseData
	 *            is the data received.
	 */
	@Override
	public void onResponseReceived(long requestKey, String responseURL, String responseData) {

		if (responseData != null) {
			String xmlstr = translate(responseData);
			Log.d(LABEL, "[onResponseReceived]");
			Log.d(LABEL,responseURL);
			Log.d(LABEL,xmlstr);
			try {
				GoogleMapXmlParser gmx = new GoogleMapXmlParser(new ByteArrayInputStream(xmlstr.getBytes()));

				Log.d(LABEL, "response from " + responseURL);
				// Without a polyline the status was not OK. Throwing skips to the null-path report
				// at the end of this method.
				if (gmx.getPolyLine() == null) // no route: the status is not OK
					throw new SAXException("no route in the response");
				String summary = translate(gmx.getSummary());
				Vector<String> instructions_tmp = gmx.getInstructions();
				
				// encoded route polyline
				String encodedPolyline = gmx.getPolyLine();

				Log.v(LABEL, "Summary = " + translate(summary));
				Log.v(LABEL, "Instructions:");

				// The prefix "Arriva a:" is in Italian, matching language=it. The first step with
				// it and every step after it are dropped, e.g. 6 steps with it at index 5 leave 5.
				int i;
				// skip the last instruction, usually "Arriva a: ..."
				for (i = 0; i < instructions_tmp.size() && !instructions_tmp.elementAt(i).startsWith("Arriva a:"); i++)
					Log.v(LABEL, "\t" + translate(instructions_tmp.elementAt(i)));
				while (i < instructions_tmp.size()) {
					instructions_tmp.remove(i);
				}

				String instructions[] = new String[instructions_tmp.size()];
				for (i = 0; i < instructions_tmp.size(); i++)
					instructions[i] = translate(instructions_tmp.elementAt(i));
				Log.d(LABEL,"encodedPolyline: "+encodedPolyline);
				List<LatLng> point_list = PolyUtil.decode(encodedPolyline);
				Position _pos[] = new Position[point_list.size()]; 
				
				for(int j=0; j < point_list.size(); j++){
					LatLng l = point_list.get(j);
					Position p = new Position(l.latitude, l.longitude);
					_pos[j] = p;
				}

				// Removing the handler on success means the null-path check after the try finds
				// nothing. This keeps the handler from being called a second time.
				StationRequestHandler handler = requests.remove(requestKey);
				if (handler != null){
					handler.setPath(summary, instructions, _pos);
				}

			} catch (IOException e) {

				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}
		// response is null, or held no route => there were some error
		if (requests != null)
			if (requests.get(requestKey) != null)
				requests.remove(requestKey).setPath(null, null, null);
	}

	/**
	 * Strips the HTML markup and entities the service puts in text, e.g. "Svolta a <b>destra</b>"
	 * becomes "Svolta a destra". st must not be null.
	 */
	private String translate(String st) {
		return st.replace("&#39;", "'").replace("&#160;", " ").replace("<b>", "").replace("</b>", "").replace("<div style=\"font-size:0.9em\">", "").replace("</div>", "").replace("&nbsp;", "");
	}
}
