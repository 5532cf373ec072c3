/*
 * An Android map screen shows one bike station: its name, address, bike and empty-slot counts, a
 * colored status, an unlock or lock control, and a map with markers for the station and the user.
 * onCreate takes the station from the "station_id" extra, or else from StationManager's current
 * station, and records it as current. It then fills the views, sets up the unlock control and
 * centers the map. With saved credentials it also starts a station refresh and a user-data
 * challenge, and shows a progress dialog until both results arrive or about 31 seconds pass. Every
 * panel switch sets changedPanel, which makes onPause finish this activity.
 */
package it.torino.bike;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import it.torino.bike.engine.LoginManager;
import it.torino.bike.engine.PositionManager;
import it.torino.bike.engine.Preferences;
import it.torino.bike.engine.StationManager;
import it.torino.bike.objects.Position;
import it.torino.bike.objects.Station;
import it.torino.bike.ui.DialogManager;
import it.torino.bike.util.Log;

import java.util.List;

public class StationDetailPanel extends MapActivity {

	/**
	 * Tag passed to every Log call in this class.
	 */
	public static final String LABEL = StationDetailPanel.class.getSimpleName();
	/**
	 * Menu constants
	 */
	public static final int MENU_ITEM_UNLOCK = Menu.FIRST;
	/**
	 * Only MENU_ITEM_ROUTE is added in onCreateOptionsMenu.
	 */
	public static final int MENU_ITEM_ROUTE = Menu.FIRST + 1;
	public static final int MENU_ITEM_RATE = Menu.FIRST + 2;

	/**
	 * Kept as a field so the anonymous listeners and threads below can reach the activity as a
	 * Context.
	 */
	private Context context = this;
	/**
	 * Set by startActivityWithProgressBar; refreshUserDataAndStation uses its own local dialog
	 * instead.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Kept so onDestroy can unregister it; stays null when no credentials were saved.
	 */
	private BroadcastReceiver intentReceiver;
	/**
	 * Set whenever another panel is launched; onPause then finishes this activity.
	 */
	private boolean changedPanel = false;
	/**
	 * Stays null when the lookup fails, and only onBackPressed checks for that.
	 */
	private Station station = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(LABEL, "+1) onCreate() \t" + hashCode());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_detail);

		// get station id
		StationManager stationManager = StationManager.getInstance(this);
		// A missing extra falls back to the station that was shown last.
		String id = getIntent().getStringExtra("station_id");
		Log.d(LABEL, "Station passed: " + id);
		if (id == null)
			id = stationManager.getCurrentStation();

		station = stationManager.getStation(id);
		// On failure only the error dialog is shown, and no views, lock control or map are set up.
		if (station == null) {
			Log.e(LABEL, "Unable to get station with the id " + id);
			DialogManager.createDialog(context, getString(R.string.op_fail),
					getString(R.string.station_fail), null);
		
		} else {
			// remember on wich station we are
			stationManager.setCurrentStation(id);

			// Config controls
			configUiControls();

			Preferences preferences = Preferences.getInstance(context);
			// Without credentials no receiver is registered, and intentReceiver stays null.
			if (preferences.isCredentialsSaved())
				refreshUserDataAndStation(preferences);
			else
				Log.d(LABEL, "No credentials saved");

			// fillStationDetails sets the status icon first, and changeLockImage then overwrites
			// that same ImageView in every branch.
			fillStationDetails();
			changeLockImage();
			configMapControl();
		}
	}

	/**
	 * Set by the receiver and never reset, so both halves must report once before the dialog
	 * closes.
	 */
	boolean challengeStationData = false, challengeUserData = false;

	void refreshUserDataAndStation(Preferences preferences) {
		Log.d(LABEL, "refreshUserDataAndStation");
		// Two actions feed each flag, so a success or an error both count as that half being done.
		IntentFilter filter = new IntentFilter();
		filter.addAction("it.torino.bike.ACTION_STATION_REFRESH");
		filter.addAction("it.torino.bike.ACTION_NETWORK_ERROR");
		filter.addAction("it.torino.bike.MESSAGE_USER_DATA_OK");
		filter.addAction("it.torino.bike.MESSAGE_USER_DATA_ERROR");
		// This local dialog hides the field; both the receiver and the timeout thread call dismiss
		// on it.
		final ProgressDialog progressDialog = ProgressDialog.show(context, "",
				getString(R.string.wait), true, false);

		// update user datas
		StationManager stationManager = StationManager.getInstance(context);
		stationManager.updateStationList();
		
		StationManager.getInstance(context).setCurrentPlace(StationManager.NO_PLACE);
		LoginManager loginManager = LoginManager.getInstance(preferences);
		loginManager.startChallenge_getUserData_lock_unlock(context);

		intentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(LABEL, "Received intent: " + intent + " ... "
						+ context.hashCode());
				if (intent.getAction().equals(
						"it.torino.bike.ACTION_STATION_REFRESH"))
					challengeStationData = true;
				if (intent.getAction().equals("it.torino.bike.ACTION_NETWORK_ERROR"))
					challengeStationData = true;
				if (intent.getAction()
						.equals("it.torino.bike.MESSAGE_USER_DATA_OK"))
					challengeUserData = true;
				if (intent.getAction().equals(
						"it.torino.bike.MESSAGE_USER_DATA_ERROR"))
					challengeUserData = true;

				// For example, ACTION_STATION_REFRESH followed by MESSAGE_USER_DATA_ERROR sets
				// both flags, and the lock control is then rebuilt from the updated preferences
				// and distance.
				if (challengeStationData && challengeUserData) {
					progressDialog.dismiss();
					changeLockImage();
				}
			}
		};
		registerReceiver(intentReceiver, filter);

		// Refresh progress bar time-out
		final int maxwait = 30;
		// Nothing in the loop changes done, so it ends only through the break or an exception. cnt
		// passes the check for 0 through 30, which gives 31 one-second sleeps, then breaks at 31,
		// so the dialog is dismissed after about 31 seconds.
		new Thread() {
			public void run() {
				try {
					int cnt = 0;
					boolean done = true;

					while (done) {
						// check counter
						if (cnt > maxwait) {
							Log.d(LABEL, "Time out");
							break;
						}
						cnt++;

						sleep(1000);
					}
				} catch (Exception e) {
					Log.e(LABEL, e.getMessage(), e);
				}
				progressDialog.dismiss();
			}
		}.start();		
	}

	@Override
	protected void onStart() {
		Log.v(LABEL, "+2) onStart()  \t" + hashCode());
		// Adds a reference to the position tracking; onStop removes it, so starts and stops must
		// stay paired.
		PositionManager.getInstance(this).addReference();
		super.onStart();

		// Any stored "EXIT" key makes this screen close as soon as it starts.
		if (Preferences.getInstance(context).containsKey("EXIT"))
			finish();
	}

	@Override
	protected void onStop() {
		Log.v(LABEL, "-2) onStop()   \t" + hashCode());
		PositionManager.getInstance(this).removeReference();
		super.onStop();
	}

	@Override
	protected void onResume() {
		Log.v(LABEL, "+3) onResume() \t" + hashCode());
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.v(LABEL, "-3) onPause()  \t" + hashCode());
		super.onPause();

		// Finishing here keeps this panel out of the back stack after it opens another one.
		if (changedPanel)
			finish();
	}

	@Override
	protected void onDestroy() {
		Log.v(LABEL, "-1) onDestroy()\t" + hashCode());
		super.onDestroy();

		// The receiver exists only if refreshUserDataAndStation ran.
		if (intentReceiver != null)
			unregisterReceiver(intentReceiver);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onBackPressed() {
		Log.d(LABEL, "going back to list...");
		// back to station list
		Intent goToListIntent = null;

		// The station-view setting decides whether back returns to the map or to the list.
		boolean stationview = StationManager.getInstance(context).getStationView();
		if (stationview)
			goToListIntent = new Intent("it.torino.bike.ACTION_SHOW_STATION_MAP");
		else
			goToListIntent = new Intent(
					"it.torino.bike.ACTION_SHOW_STATION_LIST");

		String previousActivity = getIntent().getStringExtra(
				"previous_activity");
		Log.d(LABEL, "Previous intent:" + previousActivity);

		// A "previous_activity" extra takes priority over the map or list choice.
		if (previousActivity != null) {
			if (previousActivity
					.equalsIgnoreCase("it.torino.bike.mixare.ACTION_SHOW_MIXARE")) {
				// The augmented-reality panel opens only if its data source key is stored. It is
				// sent "previous_activity" pointing at the map so it can return there.
				Intent i = new Intent("it.torino.bike.mixare.ACTION_SHOW_MIXARE");
				if (Preferences.getInstance(context).containsKey(
						"mixare_datasource")) {
					Log.d(LABEL, "DataSource on memory");
					i.putExtra("previous_activity",
							"it.torino.bike.ACTION_SHOW_STATION_MAP");
					startActivity(i);
					changedPanel = true;
				} else
					Log.e(LABEL, "Mixare datasource not found");
			}

			else {
				startActivity(new Intent(previousActivity));
			}
		} else
			if (station != null) {
				// A null id is replaced by an empty string before it is sent as the extra.
				if (station.id == null)
					station.id = "";
				// goToListIntent was set in both branches above, so this check always passes.
				if (goToListIntent != null)
					goToListIntent.putExtra("station_id", station.id);
				startActivityWithProgressBar(goToListIntent);
			} else
				startActivity(new Intent("it.torino.bike.ACTION_SHOW_MAIN_MENU"));

		// Set on every path, including the one where nothing was started.
		changedPanel = true;
	}

	private void configUiControls() {

	}

	/**
	 * Counts become text by concatenation with "", and the feedback field is cleared.
	 */
	private void fillStationDetails() {
		((TextView) findViewById(R.id.detailStationName)).setText(station.name);
		((TextView) findViewById(R.id.detailStationAddress))
				.setText(station.address);

		((TextView) findViewById(R.id.detailGreenCount)).setText(""
				+ station.bikes);
		((TextView) findViewById(R.id.detailGreyCount)).setText(""
				+ station.empty);
		((TextView) findViewById(R.id.detailStationFeedback)).setText("");

		TextView stationStatus = ((TextView) findViewById(R.id.detailStationStatus));
		stationStatus.setText(Station.getStatusString(station.status));
		stationStatus.setTextColor(getStationColor(station.status));

		ImageView stationStatusIcon = (ImageView) findViewById(R.id.stationStatusIcon);
		stationStatusIcon.setImageBitmap(getStatusIcon(station.status));		
	}

	private void changeLockImage() {

		// Compared with 0.100 in whatever unit Station.distance carries.
		double distanceTouch = station.distance;
		Log.d(LABEL, "changeLockImage; Distance from the station "
				+ distanceTouch);
		double distanceLimit = 0.100;

		ImageView stationStatusIcon = (ImageView) findViewById(R.id.stationStatusIcon);
		TextView stationUnlockMessage = (TextView) findViewById(R.id.detailStationUnlock);

		// get number of rented bike
		Preferences preferences = Preferences.getInstance(context);
		// The label says lock when any bike is in charge and unlock otherwise, whichever branch
		// follows.
		int bikesInCharge = preferences.getBikesInCharge();

		// Bike rented
		if (bikesInCharge > 0) {
			stationUnlockMessage.setText(R.string.lock_bike);
		} else
			stationUnlockMessage.setText(R.string.unlock_bike);

		// Unlocking needs all four conditions. For example, distance 0.05, in service, extended
		// features on and "has_subscription" stored gives the active unlock icon, and touching it
		// opens the unlock panel.
		if (distanceTouch < distanceLimit && station.status == Station.STATUS_IN_SERVICE
				&& preferences.isExtendedEnabled() && preferences.containsKey("has_subscription")) {
			stationStatusIcon.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.unlock));
			stationStatusIcon.setEnabled(true);
			stationUnlockMessage.setVisibility(View.VISIBLE);

			// The listener reacts to raw touch events, not clicks, and returns false so the event
			// is not consumed.
			stationStatusIcon.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					Log.d(LABEL, "Going to the unlock panel");
					startActivityWithProgressBar(new Intent(
							"it.torino.bike.ACTION_SHOW_UNLOCK"));
					changedPanel = true;
					return false;
				}
			});

			stationUnlockMessage.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					Log.d(LABEL, "Going to the unlock panel");
					startActivityWithProgressBar(new Intent(
							"it.torino.bike.ACTION_SHOW_UNLOCK"));
					changedPanel = true;
					return false;
				}
			});
		} else if (distanceTouch >= distanceLimit) {
			stationStatusIcon.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.unlock2));

			stationStatusIcon.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					DialogManager.createDialog(context,
							getString(R.string.op_fail),
							getString(R.string.unlock_error_distance), null);
					return false;
				}
			});

			stationUnlockMessage.setVisibility(View.VISIBLE);

			stationUnlockMessage.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					DialogManager.createDialog(context,
							getString(R.string.op_fail),
							getString(R.string.unlock_error_distance), null);
					return false;
				}
			});
		} else if (station.status != Station.STATUS_IN_SERVICE) {
			stationStatusIcon.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.unlock2));

			stationStatusIcon.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					DialogManager.createDialog(context,
							getString(R.string.op_fail),
							getString(R.string.unlock_error_not_in_service), null);
					return false;
				}
			});

			stationUnlockMessage.setVisibility(View.VISIBLE);

			stationUnlockMessage.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					DialogManager.createDialog(context,
							getString(R.string.op_fail),
							getString(R.string.unlock_error_not_in_service), null);
					return false;
				}
			});
		} else if (!Preferences.getInstance(context).isExtendedEnabled()) {
			stationStatusIcon.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.unlock2));
			stationStatusIcon.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					DialogManager
							.createDialog(
									context,
									getString(R.string.op_fail),
									getString(R.string.unlock_error_no_extended_function),
									null);
					return false;
				}
			});

			stationUnlockMessage.setVisibility(View.VISIBLE);

			stationUnlockMessage.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					DialogManager
							.createDialog(
									context,
									getString(R.string.op_fail),
									getString(R.string.unlock_error_no_extended_function),
									null);
					return false;
				}
			});
		} else if (!Preferences.getInstance(context).containsKey("has_subscription")) {
			stationStatusIcon.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.unlock2));
			stationStatusIcon.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					DialogManager
							.createDialog(
									context,
									getString(R.string.op_fail),
									getString(R.string.unlock_error_no_subscriptions),
									null);
					return false;
				}
			});

			stationUnlockMessage.setVisibility(View.VISIBLE);

			stationUnlockMessage.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					DialogManager
							.createDialog(
									context,
									getString(R.string.op_fail),
									getString(R.string.unlock_error_no_subscriptions),
									null);
					return false;
				}
			});
		}
	}

	/**
	 * Building shares the maintenance color, and an unknown status falls back to the in-service
	 * color.
	 */
	private int getStationColor(int status) {

		int c;
		switch (status) {
		case Station.STATUS_IN_SERVICE:
			c = R.color.inServiceColor;
			break;
		case Station.STATUS_MAINTENANCE:
			c = R.color.maintenanceColor;
			break;
		case Station.STATUS_OUT_OF_SERVICE:
			c = R.color.outServiceColor;
			break;
		case Station.STATUS_BUILDING:
			c = R.color.maintenanceColor;
			break;
		case Station.STATUS_PLANNED:
			c = R.color.plannedColor;
			break;
		default:
			c = R.color.inServiceColor;
			break;
		}
		return getResources().getColor(c);
	}

	/**
	 * Uses the same mapping as getStationColor, applied to icons.
	 */
	private Bitmap getStatusIcon(int status) {

		int i;

		switch (status) {
		case Station.STATUS_IN_SERVICE:
			i = R.drawable.in_service_icon;
			break;
		case Station.STATUS_MAINTENANCE:
			i = R.drawable.maintenance_icon;
			break;
		case Station.STATUS_OUT_OF_SERVICE:
			i = R.drawable.out_service_icon;
			break;
		case Station.STATUS_BUILDING:
			i = R.drawable.maintenance_icon;
			break;
		case Station.STATUS_PLANNED:
			i = R.drawable.planned_icon;
			break;
		default:
			i = R.drawable.in_service_icon;
			break;
		}

		return BitmapFactory.decodeResource(getResources(), i);
	}

	/**
	 * The zoom is fixed at 16, the map animates to the station, and the overlays are replaced by a
	 * single MapOverlay.
	 */
	public void configMapControl() {
		// Add controls to the map
		MapView map = (MapView) findViewById(R.id.detailStationMap);
		MapController mapControl = map.getController();

		map.setClickable(true);
		map.setBuiltInZoomControls(true);
		map.setSatellite(false);
		map.setStreetView(false);
		mapControl.setZoom(16); // Fixed Zoom Level

		// Add a location mark
		GeoPoint geoPoint = station.getGeoPoint();
		mapControl.animateTo(geoPoint);

		List<Overlay> listOfOverlays = map.getOverlays();
		// Clearing first means repeated calls never stack station markers.
		listOfOverlays.clear();
		MapOverlay mapOverlay = new MapOverlay(geoPoint);
		listOfOverlays.add(mapOverlay);
		map.invalidate();
	}

	/**
	 * Building and planned share one marker, while out-of-service and any unknown status get the
	 * red marker.
	 */
	private int getMarkerFromStatus(int status) {
		int s = 0;

		if (status == Station.STATUS_IN_SERVICE) // libero
			s = R.drawable.marker_green;
		else if (status == Station.STATUS_MAINTENANCE)
			s = R.drawable.marker_onwork;
		else if (status == Station.STATUS_BUILDING)
			s = R.drawable.marker_ondefinition;
		else if (status == Station.STATUS_PLANNED) // pianificato
			s = R.drawable.marker_ondefinition;
		else
			s = R.drawable.marker_red;

		return s;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The only menu entry. It opens the route panel when a best position exists and otherwise
		// shows a position error.
		MenuItem devicePositionItem = menu.add(0, MENU_ITEM_ROUTE, 0,
				R.string.menu_take_me_here);
		devicePositionItem.setIcon(R.drawable.menu_route);
		devicePositionItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						Log.d(LABEL, "showing route...");
						Position p = PositionManager.getInstance(context)
								.getBestPosition();
						if (p != null) {
							// go to the route panel
							startActivity(new Intent(
									"it.torino.bike.ACTION_SHOW_STATION_ROUTE"));
							changedPanel = true;
						} else
							DialogManager.createDialog(context,
									getString(R.string.op_fail),
									getString(R.string.position_fail), null);
						return true;
					}
				});

		return true;
	}

	/**
	 * Sleeps one second on a background thread, starts the intent, then dismisses the dialog even
	 * if the start threw.
	 */
	private void startActivityWithProgressBar(final Intent intent) {
		progressDialog = ProgressDialog.show(context, "",
				getString(R.string.wait), true, false);
		new Thread() {
			public void run() {
				try {
					// fake waiting
					sleep(1000);
					startActivity(intent);
					changedPanel = true;
				} catch (Exception e) {
					Log.e(LABEL, e.getMessage());
				}
				progressDialog.dismiss();
			}
		}.start();
	}

	// Station and user markers
	class MapOverlay extends Overlay {
		private GeoPoint point;

		public MapOverlay(GeoPoint p) {
			point = p;
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow);

			Projection projection = mapView.getProjection();
			Point screenPoint = projection.toPixels(point, null);

			// draw station marker
			int markerDrawable = getMarkerFromStatus(station.status);
			Bitmap marker = BitmapFactory.decodeResource(getResources(),
					markerDrawable);
			canvas.drawBitmap(marker, screenPoint.x - marker.getWidth() / 2,
					screenPoint.y - marker.getHeight(), null);

			// draw user marker
			Position position = PositionManager.getInstance(context)
					.getBestPosition();
			// The user marker is drawn only when both a best position and its GeoPoint exist.
			if (position != null) {
				GeoPoint p = position.toGeoPoint();
				if (p != null) {
					projection.fromPixels(0, 0);
					Point screenPoint2 = projection.toPixels(p, null);
					Bitmap yellowman = BitmapFactory.decodeResource(
							getResources(), R.drawable.yellow_man);
					// Uses the same bottom-center anchoring as the station marker.
					canvas.drawBitmap(
							yellowman,
							screenPoint2.x - yellowman.getWidth() / 2,
							screenPoint2.y - yellowman.getHeight(), null);
				}
			}

			// Returns true, which the overlay API treats as a request to be drawn again.
			return true;
		}
	}
}
