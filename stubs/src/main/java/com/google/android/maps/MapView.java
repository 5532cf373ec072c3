// Stand-in for Google Maps v1's MapView, whose implementation only a device holds: draws no
// tiles, only its overlays, over a Web Mercator map (256-pixel tiles, world 256 * 2^zoom pixels
// wide) given by a centre, shown at the view's middle, and a zoom level (1..21).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final double MAX_LATITUDE = 85.05112878; // edge of the Web Mercator square

	// State changed by MapController.
	int zoom = MIN_ZOOM;
	GeoPoint center = new GeoPoint(0, 0);

	private final List<Overlay> overlays = new ArrayList<>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false); // a ViewGroup skips onDraw otherwise
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/** Follows the map's current centre, zoom and size. */
	public Projection getProjection() {
		return projection;
	}

	public void setBuiltInZoomControls(boolean on) {
		// no zoom controls are shown
	}

	public void setSatellite(boolean on) {
		// no tiles, so no imagery to switch
	}

	public void setStreetView(boolean on) {
		// no tiles, so no imagery to switch
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// no children
	}

	/** Draws each overlay once, in list order (an overlay may change the list meanwhile). */
	@Override
	protected void onDraw(Canvas canvas) {
		long when = getDrawingTime();
		for (Overlay overlay : overlays.toArray(new Overlay[0])) {
			overlay.draw(canvas, this, false, when);
		}
	}

	/** Offers the touch to the overlays, topmost (last) first, until one handles it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Overlay[] snapshot = overlays.toArray(new Overlay[0]);
		for (int i = snapshot.length - 1; i >= 0; i--) {
			if (snapshot[i].onTouchEvent(event, this)) break;
		}
		return true; // keep receiving the gesture
	}

	/** Width (and height) of the whole world in pixels at a zoom level. */
	static double worldSize(int zoom) {
		return 256.0 * (1L << zoom);
	}

	/** Web Mercator x of a longitude, as a fraction of the world: 0 at 180 W, 1 at 180 E. */
	static double mercatorX(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Web Mercator y of a latitude, as a fraction of the world: 0 at the top, 1 at the bottom. */
	static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private class MercatorProjection implements Projection {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			double world = worldSize(zoom);
			double x = (mercatorX(in.getLongitudeE6() / 1E6) - mercatorX(center.getLongitudeE6() / 1E6)) * world;
			double y = (mercatorY(in.getLatitudeE6() / 1E6) - mercatorY(center.getLatitudeE6() / 1E6)) * world;
			if (out == null) out = new Point();
			out.set((int) Math.round(x) + getWidth() / 2, (int) Math.round(y) + getHeight() / 2);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double world = worldSize(zoom);
			double mx = mercatorX(center.getLongitudeE6() / 1E6) + (x - getWidth() / 2) / world;
			double my = mercatorY(center.getLatitudeE6() / 1E6) + (y - getHeight() / 2) / world;
			double longitude = mx * 360 - 180;
			double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
			return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
		}
	}
}
