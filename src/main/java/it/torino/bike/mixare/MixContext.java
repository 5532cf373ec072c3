/*
 * Holds the managers of the augmented view; each MixView builds one MixContext and reaches the
 * managers through its getters. As a ContextWrapper around the activity, it is also the Context
 * those managers use for system services and preferences. The constructor builds the
 * DownloadManager first so that the LocationFinder can be given it right away.
 */
package it.torino.bike.mixare;

import android.content.ContextWrapper;

import it.torino.bike.mixare.mgr.downloader.DownloadManager;
import it.torino.bike.mixare.mgr.location.LocationFinder;
import it.torino.bike.mixare.mgr.location.LocationFinderFactory;
import it.torino.bike.mixare.mgr.webcontent.WebContentManager;
import it.torino.bike.mixare.mgr.webcontent.WebContentManagerFactory;

/**
 * The context the mixare managers share: the view, where the user is, the
 * markers and how their pages are opened.
 */
public class MixContext extends ContextWrapper {

	private final MixView mixView;
	private final DownloadManager downloadManager;
	private final LocationFinder locationFinder;
	private final WebContentManager webContentManager;

	public MixContext(MixView mixView) {
		super(mixView);
		this.mixView = mixView;
		downloadManager = new DownloadManager(this);
		locationFinder = LocationFinderFactory.makeLocationFinder(this);
		// Until the finder has this manager, its location listener skips marker reloads.
		locationFinder.setDownloadManager(downloadManager);
		webContentManager = WebContentManagerFactory.makeWebContentManager(this);
	}

	public MixView getActualMixView() {
		return mixView;
	}

	public DownloadManager getDownloadManager() {
		return downloadManager;
	}

	public LocationFinder getLocationFinder() {
		return locationFinder;
	}

	public WebContentManager getWebContentManager() {
		return webContentManager;
	}
}
