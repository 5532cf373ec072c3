// Stand-in for Google Maps v1's MapActivity, whose implementation only a device holds:
// a plain Activity that asks its subclasses whether they display a route.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
