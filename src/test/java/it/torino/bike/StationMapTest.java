/*
 * Draws the station map onto a recording canvas and counts the drawn marker resources by status.
 * The filter dialog adds the stations in maintenance. A tap just above a station's point opens its
 * popup, and a tap higher up, on the popup, starts the details.
 */
package it.torino.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import com.google.android.maps.MapView;

import it.torino.bike.engine.StationManager;

/**
 * The station map: markers by status, the user's position, a popup on tap and the details from the popup
 */
public class StationMapTest extends AppHarness {

	/**
	 * Returns the shadow of a fresh canvas, whose description records what this single draw call
	 * painted.
	 */
	private ShadowLegacyCanvas draw(MapView mapView) {
		Canvas canvas = new Canvas();
		mapView.draw(canvas);
		return Shadow.extract(canvas);
	}

	private int count(String drawn, String what) {
		// The -1 limit keeps trailing empty pieces, so a match at the very end still counts: for
		// example, "aXbX" split on "X" gives 3 pieces and a count of 2.
		return drawn.split(what, -1).length - 1;
	}

	private void tap(MapView mapView, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Only a down event is sent, and this test uses it as the tap.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void mapShowsMarkersByStatusAndOpensDetailsFromThePopup() {
		chooseCity(0);
		IntroPanel intro = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
		shadowOfApp().clearNextStartedActivities();
		feedLocation(45.0627, 7.6781);
		waitFor("the stations", () -> StationManager.getInstance(app).getStation("108") != null);

		((Button) intro.findViewById(R.id.intro_map_button)).performClick();
		StationMapPanel map = follow("it.torino.bike.ACTION_SHOW_STATION_MAP");
		MapView mapView = (MapView) map.findViewById(R.id.mapStationMap);
		String drawn = draw(mapView).getDescription();
		assertEquals(6, count(drawn, "drawable/marker_green"));
		assertEquals(1, count(drawn, "drawable/marker_red"));
		assertEquals(0, count(drawn, "drawable/marker_onwork"));
		assertTrue(drawn.contains("drawable/marker_blue_alt"));

		// the filter shows the stations in maintenance too
		selectMenuItem(map, R.id.menu_filter);
		AlertDialog filter = nextDialog();
		shadowOf(filter).clickOnItem(1);
		// Item 1 of the filter list adds the one station in maintenance, drawn with the onwork
		// marker.
		assertEquals(1, count(draw(mapView).getDescription(), "drawable/marker_onwork"));

		// a tap on Piazza Castello's marker shows its popup, a tap on the popup its details
		Point point = mapView.getProjection().toPixels(StationManager.getInstance(app).getStation("102").getGeoPoint(), null);
		tap(mapView, point.x, point.y - 5);
		ShadowLegacyCanvas canvas = draw(mapView);
		boolean popup = false;
		for (int i = 0; i < canvas.getTextHistoryCount(); i++)
			popup |= "Piazza Castello".equals(canvas.getDrawnTextEvent(i).text);
		assertTrue(popup);
		point = mapView.getProjection().toPixels(StationManager.getInstance(app).getStation("102").getGeoPoint(), null);
		// 70 pixels above the station point lands on the popup rather than on the marker, which
		// the 5-pixel tap hit.
		tap(mapView, point.x, point.y - 40 - 30);
		assertEquals("102", nextStarted("it.torino.bike.ACTION_SHOW_STATION_DETAILS").getStringExtra("station_id"));
	}
}
