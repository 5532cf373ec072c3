/*
 * Receives station answers: full or updated station arrays, a route with summary, instructions and
 * points, or a keyed value.
 */
package it.torino.bike.interfaces;

import it.torino.bike.objects.Position;
import it.torino.bike.objects.Station;

public interface StationRequestHandler {
	public void setStations(Station[] stations);

	public void updateStations(Station[] stations);

	public void setPath(String summary, String[] instructions, Position[] points);

	public void setKey(String key, String value);
}
