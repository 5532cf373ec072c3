/*
 * Receives the full array of cities in a single call.
 */
package it.torino.bike.interfaces;

import it.torino.bike.objects.City;

public interface CityRequestHandler {
	public void setCities(City[] cities);
}
