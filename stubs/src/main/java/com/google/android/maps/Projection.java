// Stand-in for Google Maps v1's Projection, whose implementation only a device holds:
// converts between points on the earth and pixels of a MapView (see MapView's Web Mercator).
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	/** Fills {@code out} (a new Point when null) with the pixel of {@code in}, and returns it. */
	Point toPixels(GeoPoint in, Point out);

	/** The point on the earth under the pixel (x, y). */
	GeoPoint fromPixels(int x, int y);
}
