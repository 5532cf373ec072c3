package it.torino.bike.mixare.plugin.connection;

import android.app.Activity;
import android.content.ServiceConnection;

/**
 * Service connection through which a plugin activity can reach the
 * mixare activity.
 */
public interface ActivityConnection extends ServiceConnection {

	/**
	 * Allow a plugin-activity to use mixare activity's <code>startActivityForResult</code>.
	 * @param activity The activity to pass on.
	 */
	void startActivityForResult(Activity activity);
}
