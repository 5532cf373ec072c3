/*
 * Shows a map with the route from the user's best known position to the current station. onCreate
 * reads the station and any route already cached in StationManager, wires the buttons, frames the
 * map and registers a receiver for the draw-route and network-error broadcasts. If a full cached
 * route exists it just broadcasts a draw; otherwise it asks GoogleMapService for a driving route
 * with this activity as handler. setPath stores a result in the fields and in StationManager, then
 * broadcasts, and the receiver swaps in a line overlay. Opening another screen sets changedPanel,
 * so onPause then finishes this activity.
 */
package it.torino.bike;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import it.torino.bike.engine.GoogleMapService;
import it.torino.bike.engine.PositionManager;
import it.torino.bike.engine.Preferences;
import it.torino.bike.engine.StationManager;
import it.torino.bike.interfaces.StationRequestHandler;
import it.torino.bike.objects.Position;
import it.torino.bike.objects.Station;
import it.torino.bike.ui.DialogManager;
import it.torino.bike.util.Log;

import java.util.List;

/**
 * Shows the route between the user position and the current station
 */
public class StationRoutePanel 
extends MapActivity
implements StationRequestHandler 
{
	/**
	 * Tag passed to every Log call in this class.
	 */
	public final static String LABEL = StationRoutePanel.class.getSimpleName();
	/**
	 * Holds the activity so the anonymous listeners and setPath can use it as a Context.
	 */
	private Context context = this;
	/**
	 * Set after starting another screen; onPause then calls finish, so this panel closes when it
	 * is left that way.
	 */
	private boolean changedPanel = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the null check there covers an
	 * onCreate that failed before registering.
	 */
	private BroadcastReceiver intentReceiver = null;
	/**
	 * Item ids passed to menu.add in onCreateOptionsMenu.
	 */
	public final static int MENU_ITEM_CENTER = 1;
	public final static int MENU_ITEM_INSTRUCTIONS = 2;
	public final static int MENU_ITEM_CAR = 3;
	public final static int MENU_ITEM_BIKE = 4;
	public final static int MENU_ITEM_WALK = 5;
	private Position stationPosition = null;
	private Position userPosition = null;
	private Station station = null;
	/**
	 * These three are volatile so values written by setPath are seen by the receiver and click
	 * handlers, whatever thread they run on.
	 */
	private volatile String summary = null;
	private volatile String[] instructions = null;
	private volatile Position[] points = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Log.v(LABEL, "+1) onCreate() \t" + hashCode());
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.station_route);

			StationManager stationManager = StationManager.getInstance(this);
			// The station must exist: a null here makes the Position constructor below throw,
			// which the catch block reports in a dialog.
			station = stationManager.getStation(stationManager.getCurrentStation());
			// Route data cached by an earlier request; each of the three may be null when none was
			// stored.
			summary = stationManager.getCurrentRouteSummary();	
			instructions = stationManager.getCurrentRouteInstructions();	
			points = stationManager.getCurrentRoutePoints();
			stationPosition = new Position(station.latitude, station.longitude);
			// Start of the route, and the point the center button and menu item animate to.
			userPosition = PositionManager.getInstance(this).getBestPosition();	
			configUiControls();
			// Needs the layout set above, since it looks up the map view by id.
			configMapControl( userPosition, stationPosition);
			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction( "it.torino.bike.ACTION_DRAW_ROUTE" );
			intentFilter.addAction( "it.torino.bike.ACTION_NETWORK_ERROR" );
			// Runs on the main thread as a registered receiver, so it may change the map view
			// directly.
			intentReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					Log.d(LABEL, "Received intent: " + intent + " ... " + context.hashCode());
					if ( intent.getAction().equals("it.torino.bike.ACTION_DRAW_ROUTE") ) {
						MapView mapView = (MapView)findViewById(R.id.routeStationMap);
						List<Overlay> mapOverlays = mapView.getOverlays();
						// Clearing removes the two-marker overlay added by configMapControl before
						// the full route with lines is added.
						mapOverlays.clear();
						if ( points != null ) {
							mapOverlays.add(new MapOverlay(points, true));
						}
						mapView.invalidate();
					} else {
						// Any other action is the network-error broadcast sent by setPath.
						DialogManager.createDialog(context, getString(R.string.error), getString(R.string.network_error), null);
					}
				}
			};
			// Registration comes before the sendBroadcast below, so the draw intent sent from this
			// method is not missed.
			registerReceiver(intentReceiver, intentFilter);
			
			// All three parts are needed; if any one is missing a fresh driving route is requested
			// instead.
			if ( summary != null && instructions != null && points != null ) {
				// A route was already retrieved: just draw it
				sendBroadcast( new Intent( "it.torino.bike.ACTION_DRAW_ROUTE" ) );
			} else {
				retrievePath( "driving" );
			}
				
		} catch ( Exception e ) {
			// Finds the first stack frame whose class is in the app's own package, so the dialog
			// shows the app method and line where the error came from.
			StackTraceElement[] stackTrace = e.getStackTrace();
			int i = 0;
			while ( i < stackTrace.length && !stackTrace[i].getClassName().startsWith("it.torino") ) {
				i++;
			}
			DialogManager.createDialog(this, "Dettagli errore", "** " +  e.toString() + " **\n" + stackTrace[i].getFileName() + ":\n" + stackTrace[i].getMethodName() + "(),\n" + stackTrace[i].getLineNumber(), null);
		}
	}
	
	@Override
	protected void onStart() {
		Log.v(LABEL, "+2) onStart()  \t" + hashCode());
		
		// Adds a reference to the shared PositionManager; onStop removes it, so the two calls stay
		// paired per start/stop cycle.
		PositionManager.getInstance(this).addReference();
		super.onStart();

		// When the preferences hold an EXIT key, the activity closes as soon as it starts.
		if ( Preferences.getInstance(context).containsKey("EXIT") ) {
			finish();
		}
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
		// Only closes when this panel opened another screen, not on every pause.
		if ( changedPanel ) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		Log.v(LABEL, "-1) onDestroy()\t" + hashCode());		
		if (intentReceiver != null)
			unregisterReceiver(intentReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Log.d(LABEL, "going back to details...");
		// Opens the details screen by action instead of only finishing; changedPanel makes onPause
		// finish this one afterwards.
		startActivity(new Intent("it.torino.bike.ACTION_SHOW_STATION_DETAILS"));
		changedPanel =true;
	}

	/*
	 * Requests the path between user position and station position
	 */
	private void retrievePath(String mode) {

		// The mode string comes from the callers ("driving", "bicycling" or "walking"); the answer
		// reaches setPath because this activity is passed as the handler.
		GoogleMapService.sendRequest( context, GoogleMapService.SERVICE_ACTION_GET_ROUTE, userPosition, stationPosition, mode, this );
	}

	/**
	 * The handler callbacks with empty bodies here do nothing on this screen.
	 */
	@Override
	public void setKey(String key, String value) {
	}
	
	/*
	 * Methods from StationRequestHandler
	 */
	@Override
	public void setStations(Station[] stations) {
		
	}
	
	@Override
	public void updateStations(Station[] stations) {
		
	}

	@Override
	public void setPath(String summary, String[] instructions, Position[] points) {
		
		// Any null part counts as a failed request and leads to the network-error dialog through
		// the receiver.
		if ( summary != null && instructions != null && points != null ) {
			this.summary = summary;
			this.instructions = instructions;
			this.points = points;
			// Caching the route in StationManager lets a new instance of this screen redraw it in
			// onCreate without asking again.
			StationManager stationManager = StationManager.getInstance(context);
			stationManager.setCurrentRouteSummary( summary );
			stationManager.setCurrentRouteInstructions( instructions );
			stationManager.setCurrentRoutePoints( points );
			// Drawing goes through a broadcast, so the receiver does the view work on the main
			// thread.
			context.sendBroadcast( new Intent( "it.torino.bike.ACTION_DRAW_ROUTE" ) );
		} else {
			sendBroadcast(new Intent("it.torino.bike.ACTION_NETWORK_ERROR"));
		}
	}

	/*
	 * Centers the map on the given position
	 */
	private void centerMap(Position p) {

		MapView mapView = (MapView)findViewById(R.id.routeStationMap);
		MapController mapControl = mapView.getController();
		mapControl.animateTo ( p.toGeoPoint() );
	}

	/*
	 * Associa il gestore dell'evento ad ogni tasto della UI
	 */
	private void configUiControls() {

		Button backButton = (Button)findViewById(R.id.route_back_button);
		Button centerButton = (Button)findViewById(R.id.route_center_button);
		Button detailButton = (Button)findViewById(R.id.route_detail_button);
		Button carButton = (Button)findViewById(R.id.route_car_button);
		Button bikeButton = (Button)findViewById(R.id.route_bike_button);
		Button walkButton = (Button)findViewById(R.id.route_walk_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});	
		centerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(LABEL, "centering station list...");
				centerMap(userPosition);
			}
		});		
		detailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(LABEL, "writing driving instructions...");
				if ( instructions != null ) {
					startActivity(new Intent("it.torino.bike.ACTION_SHOW_ROUTE_DETAILS"));
					changedPanel =true;
				}
			}
		});	
		carButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(LABEL, "showing car route...");
				retrievePath( "driving" );
			}
		});		
		bikeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(LABEL, "showing bike route...");
				retrievePath( "bicycling" );
			}
		});		
		walkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(LABEL, "showing walk route...");
				retrievePath( "walking" );
			}
		});		
	}
	
	public void configMapControl( Position position, Position stationPosition ) {

		MapView mapView = (MapView)findViewById(R.id.routeStationMap);
		MapController mapControl = mapView.getController();
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);
		mapView.setSatellite(false);
		mapView.setStreetView(false);
	
		// The map center is the midpoint of the two E6 coordinates, e.g. latitudes 45000000 and
		// 45100000 give 45050000.
		Double latitude = ( position.latitudeE6 + stationPosition.latitudeE6 ) / 2.0;
		Double longitude = ( position.longitudeE6 + stationPosition.longitudeE6 ) / 2.0;
		GeoPoint centerGeoPoint = new GeoPoint( latitude.intValue(), longitude.intValue() );
		mapControl.animateTo (centerGeoPoint);
		
		// Each span gets a 10% margin so both markers fit, e.g. a latitude gap of 100000 becomes
		// 110000.
		Double latSpan = Math.abs(position.latitudeE6 - stationPosition.latitudeE6) * 1.1;
		Double longSpan = Math.abs(position.longitudeE6 - stationPosition.longitudeE6) * 1.1;
		mapControl.zoomToSpan( latSpan.intValue(), longSpan.intValue() );

		List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.clear();
		// This local array shadows the route field and holds only the two endpoints, drawn as
		// markers without a line.
		Position[] points = new Position[2];
		points[0] = position;
		points[1] = stationPosition;
		MapOverlay itemizedoverlay = new MapOverlay( points, false );
		mapOverlays.add( itemizedoverlay );	
		mapView.invalidate();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// Tells MapActivity that this screen shows a route.
		return true;
	}

	/**
	 * Draws the start marker at the first point and the station marker at the last, plus a segment
	 * between each pair of neighbouring points when drawLine is set.
	 */
	class MapOverlay extends com.google.android.maps.Overlay 
	implements com.google.android.maps.Overlay.Snappable {
		
		private Position[] points;
		private boolean drawLine;
		
		public MapOverlay( Position[] points, boolean drawLine ) {
			this.points = points;
			this.drawLine = drawLine;
		}		
		
		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
			super.draw(canvas, mapView, shadow);
			
			int endMarker; 
			// A station in service gets a green end marker; any other status gets a red one.
			if ( station.status == Station.STATUS_IN_SERVICE ) {
				endMarker = R.drawable.marker_green;
			} else {
				endMarker = R.drawable.marker_red;
			}
			// Both bitmaps are decoded again on each draw call.
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.yellow_man ); 			
			Bitmap endBmp = BitmapFactory.decodeResource(getResources(), endMarker); 			
			Point screenPoint = new Point(); 		
			GeoPoint startGeoPoint = null;
			GeoPoint endGeoPoint = null;
			Projection projection = mapView.getProjection();
			Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			// ARGB color with partial alpha, so the map stays visible under the route line.
			paint.setColor(0x807E7CC5);
			paint.setAntiAlias(true);
			// n points give n-1 segments; with fewer than two points the loop does not run and no
			// marker is drawn.
			for ( int i=0; i<points.length-1; i++ ) {
				startGeoPoint = points[i].toGeoPoint();
				endGeoPoint = points[i+1].toGeoPoint();
				projection.toPixels( startGeoPoint, screenPoint ); 			
				if ( drawLine ) {
					// Passing null makes toPixels return a new Point, so start and end do not
					// share screenPoint.
					Point startPoint = projection.toPixels(startGeoPoint, null);
					Point endPoint = projection.toPixels(endGeoPoint, null);
					Path path = new Path();
					path.moveTo(startPoint.x, startPoint.y);
					path.lineTo(endPoint.x, endPoint.y);
					canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
				}
				// Markers are anchored at bottom center, so the tip of the image sits on the
				// point.
				if ( i == 0 ) {
					projection.toPixels( startGeoPoint, screenPoint );
					canvas.drawBitmap(bmp, screenPoint.x - bmp.getWidth() / 2, screenPoint.y - bmp.getHeight(), null ); 			
				}
				// With two points, i == 0 is also the last segment, so one pass draws both
				// markers.
				if ( i == points.length-2 ) {
					projection.toPixels( endGeoPoint, screenPoint );
					canvas.drawBitmap(endBmp, screenPoint.x - endBmp.getWidth() / 2, screenPoint.y-endBmp.getHeight(), null ); 			
				}
			}      
			return true;
		}

		@Override
		public boolean onSnapToItem(int x, int y, Point snapPoint,	MapView mapView) {
			// Returns false, so taps never snap to a point of this overlay.
			return false;
		}		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu offers center, instructions, car and walk; the bike route is reached only
		// through its button.
		super.onCreateOptionsMenu(menu);


		MenuItem mi = menu.add( 0, MENU_ITEM_CENTER, 0, R.string.menu_center );
		mi.setIcon(R.drawable.menu_center);
		mi.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Log.d(LABEL, "centering station list...");
				centerMap( userPosition );
				return true;
			}
		});

		mi = menu.add( 0, MENU_ITEM_INSTRUCTIONS, 1, R.string.menu_instructions );
		mi.setIcon(R.drawable.menu_instructions);
		mi.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Log.d(LABEL, "writing driving instructions...");
				// Like the detail button, it does nothing until a route's instructions are loaded.
				if ( instructions != null ) {
					startActivity(new Intent("it.torino.bike.ACTION_SHOW_ROUTE_DETAILS"));
					changedPanel =true;
				}
				return true;
			}
		});

		mi = menu.add( 0, MENU_ITEM_CAR, 2, R.string.menu_route_car );
		mi.setIcon(R.drawable.menu_car);
		mi.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Log.d(LABEL, "showing car route...");
				retrievePath( "driving" );
				return true;
			}
		});
		
		mi = menu.add( 0, MENU_ITEM_WALK, 4, R.string.menu_route_walk );
		mi.setIcon(R.drawable.menu_walk);
		mi.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Log.d(LABEL, "showing walk route...");
				retrievePath( "walking" );
				return true;
			}
		});
		
		return true;
	}
	
}
