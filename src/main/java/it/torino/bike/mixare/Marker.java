package it.torino.bike.mixare;

/**
 * A point of interest of the mixare datasource: a bike station.
 */
public class Marker {

	public final String id;
	public final String title;
	public final double latitude;
	public final double longitude;
	/** Page opened on a tap instead of the station details; empty when none. */
	public final String webpage;

	public Marker(String id, String title, double latitude, double longitude, String webpage) {
		this.id = id;
		this.title = title;
		this.latitude = latitude;
		this.longitude = longitude;
		this.webpage = webpage == null ? "" : webpage;
	}

	@Override
	public String toString() {
		return id + " " + title + " (" + latitude + ", " + longitude + ")";
	}
}
