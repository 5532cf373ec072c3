/*
 * Opens the augmented-reality view of the stations from the map menu and drives it with sensor
 * events sent to the registered listeners. Once a position is fed, the accelerometer and
 * magnetometer values set the heading, and only the stations lying in that direction are among the
 * drawn markers. Tapping a drawn marker starts its details, and back from the details returns to
 * the AR view.
 */
package it.torino.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import it.torino.bike.engine.Preferences;
import it.torino.bike.mixare.AugmentedView;
import it.torino.bike.mixare.MixView;

/**
 * The AR view of the stations, opened from the map, drawn where the device points, a tap: details
 */
public class MixareTest extends AppHarness {
	private static final String MIXARE = "it.torino.bike.mixare.ACTION_SHOW_MIXARE";

	private SensorManager sensors;

	@Test
	public void stationsAheadAreDrawnAndOpenTheirDetails() {
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Registered so that getDefaultSensor in send finds a sensor of each type.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		chooseCity(0);
		// Waits until the preferences hold the AR datasource key before the AR view is opened.
		waitFor("the AR datasource", () -> preferences().containsKey(Preferences.MIXARE_DATASOURCE));
		shadowOfApp().clearNextStartedActivities();

		StationMapPanel map = launch(new Intent("it.torino.bike.ACTION_SHOW_STATION_MAP"));
		selectMenuItem(map, R.id.menu_mixare);
		MixView mixView = follow(MIXARE);
		AugmentedView view = mixView.getAugmentedView();
		feedLocation(45.06850, 7.68550); // 300 m south of Piazza Castello (102), Valentino (106) 1.4 km south

		// upright, facing magnetic south, then north
		face(0, -40, 22);
		assertNotNull(drawn(view, "106"));
		assertNull(drawn(view, "102"));
		face(0, -40, -22);
		assertNull(drawn(view, "106"));
		AugmentedView.DrawnMarker castello = drawn(view, "102");
		// The label joins the station name with its distance from the fed position, here 300 m.
		assertEquals("Piazza Castello (300 m)", castello.text);

		tap(view, castello.x, castello.y);
		Intent details = nextStarted("it.torino.bike.ACTION_SHOW_STATION_DETAILS");
		assertEquals("102", details.getStringExtra("station_id"));
		// The details intent carries the AR action as previous_activity, and that action is what
		// back from the details starts again.
		assertEquals(MIXARE, details.getStringExtra("previous_activity"));
		StationDetailPanel detail = launch(details);
		detail.onBackPressed();
		nextStarted(MIXARE);
	}

	/**
	 * Gravity only on y models an upright device. Between the test's two calls only the sign of
	 * the third magnetic value changes, and that turns the heading from south to north.
	 */
	private void face(float... magnetic) {
		send(Sensor.TYPE_ACCELEROMETER, 0, 9.81f, 0);
		send(Sensor.TYPE_MAGNETIC_FIELD, magnetic);
	}

	/**
	 * Each event is built with timestamp 1 for the default sensor of the type and sent to the
	 * listeners on the shadow sensor manager.
	 */
	private void send(int type, float... values) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(1).build());
	}

	/**
	 * Searches the view's drawn markers by station id and returns null when none matches, which is
	 * how the test tells that a station is off screen.
	 */
	private static AugmentedView.DrawnMarker drawn(AugmentedView view, String stationId) {
		for (AugmentedView.DrawnMarker d : view.getDrawnMarkers())
			if (d.marker.id.equals(stationId))
				return d;
		return null;
	}

	/**
	 * A down and an up at the same point, 50 ms apart, make the tap; no move event is sent.
	 */
	private static void tap(AugmentedView view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
