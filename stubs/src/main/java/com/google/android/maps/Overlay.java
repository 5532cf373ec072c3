// Stand-in for Google Maps v1's Overlay, whose implementation only a device holds:
// a layer that a MapView draws over the map and offers touches to; by default it does nothing.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

public abstract class Overlay {
	/** An overlay whose items the map can snap to. */
	public interface Snappable {
		boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView);
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Draws through the 3-argument draw; returns whether to be drawn again at once (never). */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** Returns true when it handled the touch, so that overlays below it do not see it. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
