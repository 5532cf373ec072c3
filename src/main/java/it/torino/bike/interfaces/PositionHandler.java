package it.torino.bike.interfaces;

import it.torino.bike.objects.Position;

public interface PositionHandler {
	/**
	 * @param accurate - true when the position comes from the GPS
	 */
	public void onPositionUpdate(Position newPosition, boolean accurate);
}
