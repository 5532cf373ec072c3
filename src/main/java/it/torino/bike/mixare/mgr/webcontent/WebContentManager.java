/*
 * Contract for handling a URL with a Context and loading a web page from it.
 */
package it.torino.bike.mixare.mgr.webcontent;

import android.content.Context;

public interface WebContentManager {

	public abstract boolean processUrl(String url, Context ctx);

	public abstract void loadWebPage(String url, Context ctx) throws Exception;

}
