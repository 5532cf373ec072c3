/*
 * Draws a route from a fed position to station 102 and switches its travel mode. Each mode click
 * recomputes the route held by the station manager, whose summary starts with the mode's wording,
 * and the route panel's map draws the route as lines. The details panel shows one view per
 * instruction. With the HTTP proxy port moved, the next request ends in a broadcast network error.
 */
package it.torino.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Canvas;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import com.google.android.maps.MapView;

import it.torino.bike.engine.StationManager;
import it.torino.bike.objects.Position;

/**
 * The route from the user to a station by car, bike and on foot, and its instructions
 */
public class RouteTest extends AppHarness {

	/**
	 * Clears the shared summary first, so the wait below can end only on the answer to this click
	 * and not on the summary of the previous mode.
	 */
	private String summaryAfter(Button mode) {
		StationManager stations = StationManager.getInstance(app);
		stations.setCurrentRouteSummary(null);
		mode.performClick();
		waitFor("the route", () -> stations.getCurrentRouteSummary() != null);
		return stations.getCurrentRouteSummary();
	}

	@Test
	public void routeIsDrawnForEachModeWithItsInstructions() {
		chooseCity(0);
		waitFor("the stations", () -> StationManager.getInstance(app).getStation("102") != null);
		shadowOfApp().clearNextStartedActivities();
		StationDetailPanel details = launch(new Intent("it.torino.bike.ACTION_SHOW_STATION_DETAILS").putExtra("station_id", "102"));
		// with no position yet the route cannot be drawn, and the panel still closes
		Robolectric.buildActivity(StationRoutePanel.class, new Intent("it.torino.bike.ACTION_SHOW_STATION_ROUTE")).setup().destroy();
		feedLocation(45.0627, 7.6781);
		selectMenuItem(details, StationDetailPanel.MENU_ITEM_ROUTE);

		StationRoutePanel route = follow("it.torino.bike.ACTION_SHOW_STATION_ROUTE");
		waitFor("the car route", () -> StationManager.getInstance(app).getCurrentRoutePoints() != null);
		assertTrue(StationManager.getInstance(app).getCurrentRouteSummary().startsWith("In auto"));
		Position[] points = StationManager.getInstance(app).getCurrentRoutePoints();
		assertEquals(45.0627, points[0].latitude, 1e-4);
		assertEquals(7.6781, points[0].longitude, 1e-4);
		// The path starts at the fed position and ends at the destination.
		assertEquals(45.0712, points[points.length - 1].latitude, 1e-4);
		assertEquals(7.6855, points[points.length - 1].longitude, 1e-4);
		MapView mapView = (MapView) route.findViewById(R.id.routeStationMap);
		Canvas canvas = new Canvas();
		mapView.draw(canvas);
		// Any line painted on the recording canvas shows that the route overlay was drawn.
		assertTrue(((ShadowLegacyCanvas) Shadow.extract(canvas)).getLinePaintHistoryCount() > 0);

		assertTrue(summaryAfter((Button) route.findViewById(R.id.route_bike_button)).startsWith("In bicicletta"));
		assertTrue(summaryAfter((Button) route.findViewById(R.id.route_walk_button)).startsWith("A piedi"));

		((Button) route.findViewById(R.id.route_detail_button)).performClick();
		RouteDetailPanel detail = follow("it.torino.bike.ACTION_SHOW_ROUTE_DETAILS");
		String[] instructions = StationManager.getInstance(app).getCurrentRouteInstructions();
		LinearLayout list = (LinearLayout) detail.findViewById(R.id.routeInstructionList);
		// One child view for each instruction that the manager keeps.
		assertEquals(instructions.length, list.getChildCount());
		assertTrue(((TextView) list.getChildAt(0)).getText().toString().startsWith("Procedi verso"));
		// No kept instruction is an 'Arriva a:' step, so the arrival step is left out of the list.
		for (String instruction : instructions)
			assertTrue(!instruction.startsWith("Arriva a:"));

		// the service out of reach: the failure reaches the panels as a network error
		System.setProperty("http.proxyPort", String.valueOf(closedPort()));
		((Button) route.findViewById(R.id.route_bike_button)).performClick();
		// The proxy port now points at closedPort's port, so the bike request cannot connect; the
		// wait passes once any broadcast carries the network-error action.
		waitFor("the network error", () -> shadowOfApp().getBroadcastIntents().stream()
				.anyMatch(intent -> "it.torino.bike.ACTION_NETWORK_ERROR".equals(intent.getAction())));
	}
}
