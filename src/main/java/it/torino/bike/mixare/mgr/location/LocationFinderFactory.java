/*
 * Returns a new LocationMgrImpl for the given context on each call.
 */
package it.torino.bike.mixare.mgr.location;

import it.torino.bike.mixare.MixContext;

public class LocationFinderFactory {

	public static LocationFinder makeLocationFinder(MixContext mixContext) {
		return new LocationMgrImpl(mixContext);
	}
}
