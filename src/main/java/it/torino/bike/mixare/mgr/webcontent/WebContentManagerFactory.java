/*
 * Returns a new WebPageMgrImpl for the given context on each call.
 */
package it.torino.bike.mixare.mgr.webcontent;

import it.torino.bike.mixare.MixContext;

public class WebContentManagerFactory {
	public static WebContentManager makeWebContentManager(MixContext mixContext) {
		return new WebPageMgrImpl(mixContext);
	}
}
