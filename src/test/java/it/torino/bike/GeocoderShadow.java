/*
 * A Robolectric shadow that answers every Geocoder lookup, by name or by coordinates, from one
 * static list that a test fills beforehand.
 */
package it.torino.bike;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Feeds the platform's Geocoder, whatever its instance, with the addresses a test gives
 */
@Implements(Geocoder.class)
public class GeocoderShadow {
	static List<Address> addresses = new ArrayList<Address>();

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		// The result is clamped to the list size, so maxResults 5 on 2 addresses returns both; the
		// name asked for is ignored.
		return addresses.subList(0, Math.min(maxResults, addresses.size()));
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return getFromLocationName(null, maxResults);
	}
}
