/*
 * Shows the stations as markers in the direction the device faces. MixContext supplies the markers
 * and the location, accelerometer and magnetometer readings give the azimuth, and refresh passes
 * all three to the AugmentedView. Sensor and location updates run only between onResume and
 * onPause. A tapped marker opens its webpage when the web content manager handles it, otherwise
 * the station details panel; either path through changedPanel makes onPause finish this activity.
 */
package it.torino.bike.mixare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import it.torino.bike.R;
import it.torino.bike.engine.Preferences;
import it.torino.bike.mixare.mgr.location.LocationFinder;
import it.torino.bike.util.Log;

/**
 * The augmented reality view of the stations: the stations of the mixare
 * datasource drawn in the direction the device points to.
 */
public class MixView extends Activity implements SensorEventListener, AugmentedView.OnMarkerClickListener {

	public static final String LABEL = MixView.class.getSimpleName();
	public static final String ACTION_SHOW_MIXARE = "it.torino.bike.mixare.ACTION_SHOW_MIXARE";

	private Context context = this;
	private boolean changedPanel = false;
	private MixContext mixContext;
	private AugmentedView augmentedView;
	private SensorManager sensorManager;
	/**
	 * Each stays null until its sensor first reports, and the azimuth is computed only once both
	 * are set.
	 */
	private float[] gravity, geomagnetic;
	/**
	 * Allocated once and reused by every sensor event.
	 */
	private final float[] rotation = new float[9], remapped = new float[9], orientation = new float[3];
	/**
	 * Stays 0 (north) until both sensors have reported.
	 */
	private float azimuth = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(LABEL, "+1) onCreate() \t" + hashCode());
		super.onCreate(savedInstanceState);
		augmentedView = (AugmentedView) getLayoutInflater().inflate(R.layout.mixare, null);
		augmentedView.setOnMarkerClickListener(this);
		setContentView(augmentedView);

		mixContext = new MixContext(this);
		LocationFinder locationFinder = mixContext.getLocationFinder();
		locationFinder.findLocation();
		// Records the starting position as the last load point, so the listener reloads markers
		// only after a move beyond RELOAD_DISTANCE from here.
		locationFinder.setLocationAtLastDownload(locationFinder.getCurrentLocation());
		mixContext.getDownloadManager().reload();
		refresh();
	}

	@Override
	protected void onStart() {
		Log.v(LABEL, "+2) onStart()  \t" + hashCode());
		super.onStart();

		if (Preferences.getInstance(context).containsKey(Preferences.EXIT))
			finish();
	}

	@Override
	protected void onResume() {
		Log.v(LABEL, "+3) onResume() \t" + hashCode());
		super.onResume();
		mixContext.getLocationFinder().switchOn();
		// Looked up on each resume; register only logs when a sensor is missing or refuses the
		// listener.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		register(Sensor.TYPE_ACCELEROMETER);
		register(Sensor.TYPE_MAGNETIC_FIELD);
		refresh();
	}

	private void register(int type) {
		Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(type);
		// On a missing sensor or a refused registration, the azimuth keeps its last value.
		if (sensor == null || !sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME))
			Log.w(LABEL, "No sensor of type " + type + ": the azimuth stays " + azimuth);
	}

	@Override
	protected void onPause() {
		Log.v(LABEL, "-3) onPause()  \t" + hashCode());
		super.onPause();
		// Stops both sensors and then the location updates, so nothing calls refresh while the
		// activity is paused.
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
		mixContext.getLocationFinder().switchOff();

		if (changedPanel)
			finish();
	}

	@Override
	protected void onStop() {
		Log.v(LABEL, "-2) onStop()   \t" + hashCode());
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.v(LABEL, "-1) onDestroy()\t" + hashCode());
		super.onDestroy();
	}

	public AugmentedView getAugmentedView() {
		return augmentedView;
	}

	/** Draws the markers again with where the user is and where the device points to. */
	public void refresh() {
		// Both fields are set in onCreate, so refresh does nothing if it is called earlier.
		if (augmentedView != null && mixContext != null)
			augmentedView.setState(mixContext.getDownloadManager().getMarkers(),
					mixContext.getLocationFinder().getCurrentLocation(), azimuth);
	}

	public void onSensorChanged(SensorEvent event) {
		// Events with fewer than three values are ignored.
		if (event.sensor == null || event.values == null || event.values.length < 3)
			return;
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			gravity = new float[] { event.values[0], event.values[1], event.values[2] };
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			geomagnetic = new float[] { event.values[0], event.values[1], event.values[2] };
		else
			return;
		// Returns without changing the azimuth when a reading is still missing or no rotation
		// matrix can be computed.
		if (gravity == null || geomagnetic == null
				|| !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
			return;
		// held up (the screen more vertical than flat): the direction is the one of
		// the camera, out of the back of the device; lying flat: of its top edge
		float g = (float) Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]);
		// 0.7071 is cos 45°, so this holds when the screen is tilted more than 45° from flat. For
		// example, with g = 9.81 and the device upright, gravity[2] is about 0, which is below
		// 6.94, so the axes are remapped.
		if (Math.abs(gravity[2]) < g * 0.7071f) {
			SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
			SensorManager.getOrientation(remapped, orientation);
		} else
			SensorManager.getOrientation(rotation, orientation);
		// orientation[0] is the magnetic azimuth in radians; adding the declination turns it into
		// degrees from true north.
		float a = (float) Math.toDegrees(orientation[0]) + declination();
		// Brings the angle into 0..360. For example, -170 + 3 = -167 gives (-167 % 360 + 360) %
		// 360 = 193.
		azimuth = (a % 360 + 360) % 360;
		refresh();
	}

	private float declination() {
		try {
			GeomagneticField field = mixContext.getLocationFinder().getGeomagneticField();
			// With no field, or on an exception, the declination is 0 and the azimuth stays
			// magnetic.
			return field == null ? 0 : field.getDeclination();
		} catch (Exception e) {
			Log.w(LABEL, "No declination: " + e.getMessage());
			return 0;
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onMarkerClick(Marker marker) {
		Log.d(LABEL, "Marker tapped: " + marker);
		// processUrl returning true means the page was handled; otherwise, and for an empty
		// webpage, the station details open.
		if (marker.webpage.length() > 0 && mixContext.getWebContentManager().processUrl(marker.webpage, this))
			return;
		Intent i = new Intent("it.torino.bike.ACTION_SHOW_STATION_DETAILS");
		i.putExtra("station_id", marker.id);
		// Lets the details panel come back to this view.
		i.putExtra("previous_activity", ACTION_SHOW_MIXARE);
		startActivity(i);
		changedPanel = true;
	}

	@Override
	public void onBackPressed() {
		String previousActivity = getIntent().getStringExtra("previous_activity");
		Log.d(LABEL, "Previous intent:" + previousActivity);
		// Without an opener, back goes to the station map.
		if (previousActivity == null || previousActivity.length() == 0)
			previousActivity = "it.torino.bike.ACTION_SHOW_STATION_MAP";
		startActivity(new Intent(previousActivity));
		changedPanel = true;
		// Finishes at once as well, not only in onPause.
		finish();
	}
}
