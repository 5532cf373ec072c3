/*
 * Opens http and https links in an external viewer. processUrl checks the scheme and turns any
 * failure into false. loadWebPage builds an ACTION_VIEW intent and starts it from the given
 * context, or from the MixContext when none is given.
 */
package it.torino.bike.mixare.mgr.webcontent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import it.torino.bike.mixare.MixContext;
import it.torino.bike.util.Log;

/**
 * Opens the web pages of the markers in the browser.
 */
public class WebPageMgrImpl implements WebContentManager {

	public static final String LABEL = WebPageMgrImpl.class.getSimpleName();

	private final MixContext mixContext;

	public WebPageMgrImpl(MixContext mixContext) {
		this.mixContext = mixContext;
	}

	@Override
	public boolean processUrl(String url, Context ctx) {
		if (url == null)
			return false;
		// The URL is lowercased only for the scheme test; the trimmed original, with its case
		// kept, is what gets opened.
		String u = url.trim().toLowerCase();
		if (!u.startsWith("http://") && !u.startsWith("https://"))
			return false;
		try {
			loadWebPage(url.trim(), ctx);
			return true;
		} catch (Exception e) {
			Log.e(LABEL, "Unable to open " + url, e);
			return false;
		}
	}

	@Override
	public void loadWebPage(String url, Context ctx) throws Exception {
		Context c = ctx != null ? ctx : mixContext;
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(c instanceof Activity))
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Log.d(LABEL, "loadWebPage " + url);
		c.startActivity(i);
	}
}
