// Stand-in for Google Maps v1's MapController, whose implementation only a device holds:
// moves and zooms its MapView at once (no animation).
package com.google.android.maps;

public final class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	/** Sets the zoom level, kept within 1..21; returns the level set. */
	public int setZoom(int zoomLevel) {
		map.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		map.invalidate();
		return map.zoom;
	}

	/** Centres the map on the point at once. */
	public void animateTo(GeoPoint point) {
		map.center = point;
		map.invalidate();
	}

	/**
	 * Sets the largest zoom level at which the spans (in microdegrees, around the current centre)
	 * fit the view's current width and height; the smallest level when none does.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		double centerLat = map.center.getLatitudeE6() / 1E6;
		double halfLat = Math.abs(latSpanE6) / 2E6;
		double spanX = Math.abs(lonSpanE6) / 360E6;
		double spanY = MapView.mercatorY(centerLat - halfLat) - MapView.mercatorY(centerLat + halfLat);
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM && (spanX * MapView.worldSize(zoom) > map.getWidth()
				|| spanY * MapView.worldSize(zoom) > map.getHeight())) {
			zoom--;
		}
		setZoom(zoom);
	}
}
