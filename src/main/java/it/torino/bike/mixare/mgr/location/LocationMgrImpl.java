/*
 * Tracks the user's position for the augmented view through the platform LocationManager, using
 * the GPS and network providers. findLocation takes the newest last-known fix of the providers and
 * falls back to a fixed default point. switchOn and switchOff start and stop updates and set the
 * state. Each update replaces the current location, reloads the markers after a move beyond
 * RELOAD_DISTANCE from the last load, and refreshes the MixView. The current location and the
 * cached geomagnetic field share the instance lock, and the field is dropped whenever the location
 * changes.
 */
package it.torino.bike.mixare.mgr.location;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import it.torino.bike.mixare.MixContext;
import it.torino.bike.mixare.mgr.downloader.DownloadManager;
import it.torino.bike.util.Log;

/**
 * Where the user is, from the GPS and network providers of the platform.
 */
public class LocationMgrImpl implements LocationFinder {

	public static final String LABEL = LocationMgrImpl.class.getSimpleName();
	/** Used when no provider knows where the user is: Turin. */
	public static final double DEFAULT_LATITUDE = 45.071096;
	public static final double DEFAULT_LONGITUDE = 7.686782;
	/** The markers are reloaded after a move of this many metres. */
	public static final float RELOAD_DISTANCE = 500;
	/**
	 * Both findLocation and switchOn walk the providers in this order.
	 */
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final MixContext mixContext;
	private LocationManager lm;
	private DownloadManager downloadManager;
	private Location curLoc;
	private Location locationAtLastDownload;
	private GeomagneticField geomagneticField;
	/**
	 * Inactive until switchOn, and again after switchOff.
	 */
	private LocationFinderState state = LocationFinderState.Inactive;

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			Log.d(LABEL, "onLocationChanged " + location);
			setCurrentLocation(location);
			Location last = getLocationAtLastDownload();
			// The first fix always reloads; after that only a move beyond 500 m does. For example,
			// moving 620 m reloads and makes this fix the new reference, while moving 300 m does
			// not.
			if (downloadManager != null && (last == null || location.distanceTo(last) > RELOAD_DISTANCE)) {
				setLocationAtLastDownload(location);
				downloadManager.reload();
			}
			// The view is redrawn on every update, whether or not the markers were reloaded.
			mixContext.getActualMixView().refresh();
		}

		public void onProviderDisabled(String provider) {
			Log.d(LABEL, "onProviderDisabled " + provider);
		}

		public void onProviderEnabled(String provider) {
			Log.d(LABEL, "onProviderEnabled " + provider);
			// A provider that has just been enabled may already hold a usable fix.
			locationCallback(provider);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public LocationMgrImpl(MixContext mixContext) {
		this.mixContext = mixContext;
		lm = (LocationManager) mixContext.getSystemService(Context.LOCATION_SERVICE);
	}

	public void findLocation() {
		Location best = null;
		for (String provider : PROVIDERS) {
			Location l = lastKnown(provider);
			// The comparison is strict, so on equal times the earlier provider, GPS, is kept.
			if (l != null && (best == null || l.getTime() > best.getTime()))
				best = l;
		}
		if (best == null) {
			Log.d(LABEL, "No last known location: default one used");
			best = new Location("default");
			best.setLatitude(DEFAULT_LATITUDE);
			best.setLongitude(DEFAULT_LONGITUDE);
		}
		setCurrentLocation(best);
	}

	private Location lastKnown(String provider) {
		try {
			return lm == null ? null : lm.getLastKnownLocation(provider);
		} catch (Exception e) { // no such provider, or no permission
			Log.w(LABEL, "Provider " + provider + ": " + e.getMessage());
			return null;
		}
	}

	public void locationCallback(String provider) {
		Location found = lastKnown(provider);
		if (found == null)
			return;
		Location cur = getCurrentLocation();
		// The found fix replaces the current one when there is none, when the current one has no
		// accuracy, or when the found one has a smaller accuracy radius. For example, a current
		// fix of 30 m is replaced by one of 10 m, but a found fix without accuracy never replaces
		// one that has it.
		if (cur == null || !cur.hasAccuracy() || (found.hasAccuracy() && found.getAccuracy() < cur.getAccuracy())) {
			setCurrentLocation(found);
			mixContext.getActualMixView().refresh();
		}
	}

	public void switchOn() {
		findLocation();
		for (String provider : PROVIDERS) {
			try {
				// Asks for updates at most every 1000 ms and after moves of 2 m.
				lm.requestLocationUpdates(provider, 1000, 2, listener);
				// Active as soon as one provider accepts the listener.
				state = LocationFinderState.Active;
			} catch (Exception e) { // no such provider, or no permission
				Log.w(LABEL, "Provider " + provider + " not usable: " + e.getMessage());
			}
		}
		// Confused when no provider accepted the listener.
		if (state != LocationFinderState.Active)
			state = LocationFinderState.Confused;
	}

	public void switchOff() {
		try {
			if (lm != null)
				lm.removeUpdates(listener);
		} catch (Exception e) {
			Log.w(LABEL, "removeUpdates: " + e.getMessage());
		}
		state = LocationFinderState.Inactive;
	}

	private synchronized void setCurrentLocation(Location location) {
		curLoc = location;
		// The cached field belongs to the old position, so it is dropped here and rebuilt on the
		// next request.
		geomagneticField = null;
	}

	public synchronized Location getCurrentLocation() {
		// findLocation always sets a location, falling back to the default point, so this never
		// returns null.
		if (curLoc == null)
			findLocation();
		return curLoc;
	}

	public synchronized void setLocationAtLastDownload(Location locationAtLastDownload) {
		this.locationAtLastDownload = locationAtLastDownload;
	}

	public synchronized Location getLocationAtLastDownload() {
		return locationAtLastDownload;
	}

	public synchronized GeomagneticField getGeomagneticField() {
		if (geomagneticField == null) {
			Location l = getCurrentLocation();
			// A fix without a timestamp, such as the default location, uses the current time for
			// the field model.
			long time = l.getTime() > 0 ? l.getTime() : System.currentTimeMillis();
			geomagneticField = new GeomagneticField((float) l.getLatitude(), (float) l.getLongitude(),
					(float) l.getAltitude(), time);
		}
		return geomagneticField;
	}

	public LocationFinderState getStatus() {
		return state;
	}

	public void setDownloadManager(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}
}
