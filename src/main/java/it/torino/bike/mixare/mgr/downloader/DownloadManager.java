package it.torino.bike.mixare.mgr.downloader;

import it.torino.bike.engine.Preferences;
import it.torino.bike.mixare.Marker;
import it.torino.bike.mixare.MixContext;
import it.torino.bike.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the markers from the datasource StationManager keeps in the
 * preferences ({@link Preferences#MIXARE_DATASOURCE}).
 */
public class DownloadManager {

	public static final String LABEL = DownloadManager.class.getSimpleName();

	private final MixContext mixContext;
	private List<Marker> markers = Collections.emptyList();

	public DownloadManager(MixContext mixContext) {
		this.mixContext = mixContext;
	}

	/** The markers of the last {@link #reload()}. */
	public synchronized List<Marker> getMarkers() {
		return markers;
	}

	/**
	 * Reads the datasource again; the LocationFinder calls it when the user has
	 * moved far enough from the location of the last load.
	 */
	public List<Marker> reload() {
		List<Marker> loaded = parse(Preferences.getInstance(mixContext).get(Preferences.MIXARE_DATASOURCE));
		Log.d(LABEL, "reload: " + loaded.size() + " markers");
		synchronized (this) {
			markers = loaded;
		}
		return loaded;
	}

	static List<Marker> parse(String json) {
		List<Marker> result = new ArrayList<Marker>();
		if (json == null) {
			Log.e(LABEL, "Mixare datasource not found");
			return result;
		}
		try {
			JSONObject root = new JSONObject(json);
			if (!"OK".equalsIgnoreCase(root.optString("status", "OK")))
				Log.w(LABEL, "Datasource status: " + root.optString("status"));
			JSONArray results = root.optJSONArray("results");
			for (int i = 0; results != null && i < results.length(); i++) {
				JSONObject o = results.optJSONObject(i);
				try {
					result.add(new Marker(o.getString("id"), o.optString("title", ""),
							Double.parseDouble(o.getString("lat")), Double.parseDouble(o.getString("lng")),
							o.optString("webpage", "")));
				} catch (Exception e) {
					Log.w(LABEL, "Skipped result " + i + ": " + e.getMessage());
				}
			}
		} catch (Exception e) {
			Log.e(LABEL, "Unable to parse the datasource", e);
		}
		return result;
	}
}
