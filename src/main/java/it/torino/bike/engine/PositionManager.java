/*
 * Keeps the newest trustworthy fix and tells the handler when it changes. Listeners are registered
 * for GPS and network together when the reference count leaves zero, and removed together when it
 * returns to zero. Each fix, whether pushed by a provider or read on demand through the last-known
 * getters, goes through onLocationChanged. There it is compared with bestLocation under the
 * instance lock, so getBestPosition only sees positions that won that comparison.
 */
package it.torino.bike.engine;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import it.torino.bike.interfaces.PositionHandler;
import it.torino.bike.objects.Position;
import it.torino.bike.util.Log;

/**
 * Keeps the best known position of the user.<br/>
 * Location updates are requested while at least one panel holds a reference ({@link #addReference()}).
 * This class implements the Singleton pattern; use {@link #getInstance(Context)} to get the instance.
 */
public class PositionManager implements LocationListener {
	private static final String LABEL = PositionManager.class.getSimpleName();
	private static PositionManager innerInstance = null;

	// a network location replaces the best one only when newer by more than this,
	// a GPS one unless older by more than this
	private static final long BEST_POSITION_TIMEOUT = 2 * 60 * 1000;
	private static final long MIN_UPDATE_TIME = 0;
	private static final float MIN_UPDATE_DISTANCE = 10;

	private Context context = null;
	private LocationManager locationManager = null;
	private PositionHandler handler = null;
	private int references = 0;

	private volatile Location bestLocation = null;
	private volatile Position bestPosition = null;

	private PositionManager(Context _context) {
		context = _context.getApplicationContext();
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static PositionManager getInstance(Context context) {
		if (innerInstance == null)
			innerInstance = new PositionManager(context);
		return innerInstance;
	}

	public void setHandler(PositionHandler _handler) {
		handler = _handler;
	}

	public synchronized void addReference() {
		// Post-increment: only the call that finds zero registers the providers; later calls just
		// count.
		if (references++ == 0) {
			Log.d(LABEL, "requesting location updates");
			requestUpdates(LocationManager.GPS_PROVIDER);
			requestUpdates(LocationManager.NETWORK_PROVIDER);
		}
	}

	public synchronized void removeReference() {
		// The guard keeps the count from going negative, so extra calls at zero do nothing.
		if (references > 0 && --references == 0) {
			Log.d(LABEL, "removing location updates");
			locationManager.removeUpdates(this);
		}
	}

	/**
	 * A provider that throws (missing or not permitted) is logged and skipped, so the other
	 * provider is still requested.
	 */
	private void requestUpdates(String provider) {
		try {
			locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, this);
		} catch (Exception e) {
			Log.w(LABEL, "provider " + provider + " not available: " + e.getMessage());
		}
	}

	public Position getBestPosition() {
		return bestPosition;
	}

	public Position getGpsPosition() {
		return getLastKnownPosition(LocationManager.GPS_PROVIDER);
	}

	public Position getNetworkPosition() {
		return getLastKnownPosition(LocationManager.NETWORK_PROVIDER);
	}

	private Position getLastKnownPosition(String provider) {
		Location location = null;
		try {
			location = locationManager.getLastKnownLocation(provider);
		} catch (Exception e) {
			Log.w(LABEL, "provider " + provider + " not available: " + e.getMessage());
		}
		if (location == null)
			return null;
		// A last-known fix also competes for best position and may notify the handler, even with
		// no updates requested.
		onLocationChanged(location);
		return new Position(location);
	}

	@Override
	public void onLocationChanged(Location location) {
		boolean accurate = LocationManager.GPS_PROVIDER.equals(location.getProvider());
		synchronized (this) {
			// With a GPS best at time 0, a network fix at 90 s is ignored (90000 ≤ 120000) but one
			// at 150 s replaces it; a GPS fix is ignored only when more than 2 minutes older than
			// the best.
			if (bestLocation != null && (accurate
					? bestLocation.getTime() - location.getTime() > BEST_POSITION_TIMEOUT
					: location.getTime() - bestLocation.getTime() <= BEST_POSITION_TIMEOUT))
				return;
			bestLocation = location;
			bestPosition = new Position(location);
		}
		Log.d(LABEL, "new best position " + location.getLatitude() + ", " + location.getLongitude());
		// Runs outside the lock, so the handler is never called while this instance is locked.
		if (handler != null)
			handler.onPositionUpdate(bestPosition, accurate);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(LABEL, "provider enabled: " + provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(LABEL, "provider disabled: " + provider);
	}
}
