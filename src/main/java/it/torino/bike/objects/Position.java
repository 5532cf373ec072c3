/*
 * Holds a latitude/longitude pair plus the same values multiplied by one million for building a
 * GeoPoint. A Position built from a null Location keeps 0,0 and null E6 fields, so isValid reports
 * it as invalid and toGeoPoint returns null.
 */
package it.torino.bike.objects;

import android.location.Location;

import com.google.android.maps.GeoPoint;

public class Position {
	public double latitude = 0.0;
	public double longitude = 0.0;
	public Double latitudeE6 = null;
	public Double longitudeE6 = null;

	public static final double DEFAULT_CITY_LATITUDE = 45.071096;
	public static final double DEFAULT_CITY_LONGITUDE = 7.686782;

	public Position(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;

		this.latitudeE6 = this.latitude * 1E6;
		this.longitudeE6 = this.longitude * 1E6;
	}
	
	public Position(Location location) {
		if(location != null){
			this.latitude = location.getLatitude();
			this.longitude = location.getLongitude();
			this.latitudeE6 = this.latitude * 1E6;
			this.longitudeE6 = this.longitude * 1E6;
		}
	}
	
	/**
	 * A null location is ignored and the previous values are kept.
	 */
	public void set(Location location) {
		if(location != null){
			this.latitude = location.getLatitude();
			this.longitude = location.getLongitude();
			this.latitudeE6 = this.latitude * 1E6;
			this.longitudeE6 = this.longitude * 1E6;
		}
	}
	
	public boolean isValid() {
		// Only an exact 0.0, 0.0 pair counts as invalid; any other pair passes, even if it is out
		// of range.
		if ((this.latitude == 0.0) && (this.longitude == 0.0))
			return false;
		return true;
	}
	
	public GeoPoint toGeoPoint() {
		GeoPoint ret = null;
		// If the E6 fields are null, the exception is swallowed and null is returned. Otherwise
		// intValue truncates, so 45.5 becomes 45500000.
		try {
			ret = new GeoPoint(this.latitudeE6.intValue(), this.longitudeE6.intValue());
		}
		catch (Exception e) {
		}
		return ret;
	}
}
