/*
 * Models a station built from strings: the constructors store id, status and coordinates and tally
 * each character of the slot pattern into bike, empty and error counts. update copies status and
 * counts from a lighter Station built with only id, status and pattern. checkDistance fills
 * distance from a Position, and getStatusString maps status codes to labels.
 */
package it.torino.bike.objects;

import android.location.Location;

import com.google.android.maps.GeoPoint;

import it.torino.bike.util.Log;
import it.torino.bike.util.Util;

public class Station {
	
	public static final String LABEL = Station.class.getSimpleName();
	
	public static final int STATUS_IN_SERVICE = 0;
	public static final int STATUS_MAINTENANCE = 1;
	public static final int STATUS_OUT_OF_SERVICE = 2;
	public static final int STATUS_BUILDING = 3;
	public static final int STATUS_PLANNED = 4;
	
	public static final String STATUS_LABEL_IN_SERVICE = "In funzione";
	public static final String STATUS_LABEL_MAINTENANCE = "In manutenzione";
	public static final String STATUS_LABEL_OUT_OF_SERVICE = "Fuori servizio";
	public static final String STATUS_LABEL_BUILDING = "In costruzione";
	public static final String STATUS_LABEL_PLANNED = "In definizione";
	
	/**
	 * These are slot codes read from pattern. The constructors only treat x, 4 and 0 specially, so
	 * BIKE_INACTIVE and any other character are counted in errors.
	 */
	public static final char BIKE_NOT_EXISTS = 'x';
	public static final char BIKE_UNAVAILABLE = '0';
	public static final char BIKE_INACTIVE = '5';
	public static final char BIKE_AVAILABLE = '4';
	
	public String id = null;
	public String name = null;
	public String address = null;
	public int status = -1;
	public double latitude = 0;
	public double longitude = 0;
	public Double latitudeE6 = null;
	public Double longitudeE6 = null;
	/**
	 * Stays -1 until checkDistance runs.
	 */
	public double distance =  -1;
	public int bikes = 0;
	public int empty = 0;
	public int errors = 0;
	public String pattern = "";
	
	/**
	 * Coordinates go through Float.parseFloat, so a non-numeric string throws
	 * NumberFormatException and the values keep only float precision before being widened to
	 * double.
	 */
	public Station(String id, String name, String address, int status, String latitude, String longitude, String pattern) {
		this.id = id;
		this.name = name;
		this.address = address;
		this.status = status;

		this.pattern = pattern;

		this.latitude = Float.parseFloat(latitude);
		this.longitude = Float.parseFloat(longitude);
		this.latitudeE6 = this.latitude * 1E6;
		this.longitudeE6 = this.longitude * 1E6;
		
		// Consumes pattern one character at a time, so "4x05" gives bikes 1, empty 1 and errors 1.
		// A null pattern throws.
		for( ; pattern.length() > 0; pattern = pattern.substring(1)) {
			switch(pattern.charAt(0)) {
			case Station.BIKE_NOT_EXISTS:break;
			case Station.BIKE_AVAILABLE: {
				this.bikes++; 
				break;
			}
			case Station.BIKE_UNAVAILABLE: {
				this.empty++; 
				break;
			}			
			default : {
				this.errors++; 
				break;
			}
			} 
		}
	}
	/**
	 * Builds a status-only station: name, address and coordinates stay at their defaults, and the
	 * E6 fields stay null.
	 */
	public Station(String id, int status, String pattern) {
		this.id = id;
		this.status = status;

		this.pattern = pattern;

		for( ; pattern.length() > 0; pattern = pattern.substring(1)) {
			switch(pattern.charAt(0)) {
			case Station.BIKE_NOT_EXISTS:break;
			case Station.BIKE_AVAILABLE: {
				this.bikes++; 
				break;
			}
			case Station.BIKE_UNAVAILABLE: {
				this.empty++; 
				break;
			}			
			default : {
				this.errors++; 
				break;
			}
			} 
		}
	}
	
	public void update(Station station) {
		// Copies only when this id ends with the other id, so "12" also accepts "2". Name, address
		// and position are left unchanged.
		if (this.id.endsWith(station.id)) {
			this.status = station.status;
			this.bikes = station.bikes;
			this.empty = station.empty;
			this.errors = station.errors;
			this.pattern= station.pattern;
		}
	}
	
	public void print() {
		Log.d(LABEL, this.id + ")");
		Log.d(LABEL, "\tname:    \t"+this.name);
		Log.d(LABEL, "\taddress: \t"+this.address);
		Log.d(LABEL, "\tstatus:  \t"+getStatusString(this.status));
		Log.d(LABEL, "\tposition:\t"+String.format("%.6f", this.latitude )+" x "+String.format("%.6f", this.longitude));
		Log.d(LABEL, "\tbikes:   \t"+this.bikes + "/"+this.empty + "/"+this.errors);
	}

	/**
	 * Any other code, including the default -1, returns "unknown" and logs an error.
	 */
	public static String getStatusString(int status) {
		String response;
		switch(status) {
			case Station.STATUS_IN_SERVICE: response = STATUS_LABEL_IN_SERVICE;break;
			case Station.STATUS_MAINTENANCE: response = STATUS_LABEL_MAINTENANCE;break;
			case Station.STATUS_OUT_OF_SERVICE: response = STATUS_LABEL_OUT_OF_SERVICE;break;
			case Station.STATUS_BUILDING: response = STATUS_LABEL_BUILDING;break;
			case Station.STATUS_PLANNED: response = STATUS_LABEL_PLANNED;break;
			default: response = "unknown";break;
		}
		
		if(response.equalsIgnoreCase("unknown"))
			Log.e(LABEL, "Status " + status + "Unknown");
		
		return response;
	}
	
	public void checkDistance(Position currentPosition) {
		Location A = new Location("point A");
		
		A.setLatitude(this.latitude);
		A.setLongitude(this.longitude);
	
		Location B = new Location("point B");
		
		B.setLatitude(currentPosition.latitude);
		B.setLongitude(currentPosition.longitude);
		
		// Location.distanceTo returns metres, which are passed through Util.m2km before being
		// stored.
		this.distance = Util.m2km(B.distanceTo(A));
	}
	
	public GeoPoint getGeoPoint() {
		// intValue truncates toward zero. This depends on the E6 fields, which only the full
		// constructor sets.
		return new GeoPoint(this.latitudeE6.intValue(), this.longitudeE6.intValue());
	}
}
