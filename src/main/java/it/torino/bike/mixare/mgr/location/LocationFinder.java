/*
 * Contract for a location component that can be switched on and off, reports the current location,
 * an Active, Inactive or Confused status and a geomagnetic field, remembers the location at the
 * last download and receives a DownloadManager.
 */
package it.torino.bike.mixare.mgr.location;

import android.hardware.GeomagneticField;
import android.location.Location;

import it.torino.bike.mixare.mgr.downloader.DownloadManager;

public interface LocationFinder {

	public abstract void setLocationAtLastDownload(Location locationAtLastDownload);

	public abstract Location getLocationAtLastDownload();

	public abstract void findLocation();

	public abstract void locationCallback(String message);

	public abstract Location getCurrentLocation();

	public abstract LocationFinderState getStatus();

	public abstract void setDownloadManager(DownloadManager downloadManager);

	public abstract void switchOn();

	public abstract void switchOff();

	public abstract GeomagneticField getGeomagneticField();

	public enum LocationFinderState{
		Active,
		Inactive,
		Confused
	};
}
