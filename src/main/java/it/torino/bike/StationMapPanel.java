/*
 * Shows bike stations on a Google map and lets the user pick one, search an address or jump to
 * their own position. onCreate decodes the marker bitmaps, reads the caller's extras, loads the
 * station list from StationManager and hands it to configMapControl, which centres the map and
 * installs a single MapOverlay. The overlay draws station markers filtered by preference keys
 * written by the filter dialog, a popup for the tapped station, a searched-address marker and the
 * user's marker, and turns taps into popups or a details screen. A broadcast receiver reloads the
 * stations on refresh. Every path that opens another screen sets changedPanel, so onPause then
 * finishes this activity.
 */
package it.torino.bike;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import it.torino.bike.engine.PositionManager;
import it.torino.bike.engine.Preferences;
import it.torino.bike.engine.StationManager;
import it.torino.bike.objects.Position;
import it.torino.bike.objects.Station;
import it.torino.bike.ui.DialogManager;
import it.torino.bike.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Main interface to show stations on a map
 */
public class StationMapPanel extends MapActivity {

    /**
     * Used as the log tag throughout this class, including inside the overlay and dialog handlers.
     */
    public static final String LABEL = StationMapPanel.class.getSimpleName();
    
    // External resource
    Bitmap greenMarker;
    /**
     * Marker bitmaps are decoded once in onCreate and reused on every overlay draw;
     * getMarkerFromStatus chooses among them by station status.
     */
    Bitmap redMarker;
    Bitmap yellowMarker;
    Bitmap onDefinition;
    Bitmap onWork;
    /**
     * Drawn at the geocoded point when the map was opened with an "address" extra.
     */
    Bitmap yellowMan;
    /**
     * Drawn at the best known user position on every overlay draw.
     */
    Bitmap userMarker;

    // Interface members
    private Context context = this;
    /**
     * Shared by startActivityWithProgressBar and refreshPanel; each call replaces it, and their
     * background thread dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set whenever this activity launches another screen; onPause checks it and finishes this
     * activity, so it does not stay behind the new screen.
     */
    private boolean changedPanel = false;
    /**
     * Built and registered in onCreate and unregistered in onDestroy; both calls must use this
     * same instance.
     */
    private BroadcastReceiver intentReceiver = null;
    /**
     * Reverse-geocoded text shown in the user's popup; filled only when configMapControl centres
     * on the user position, and empty until then.
     */
    private String userPositionAddress = ""; // @todo encapsulate these position stuff in a position instance

    @Override
    protected boolean isRouteDisplayed() {
        // No route is drawn on this map, which MapActivity requires subclasses to report.
        return false;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.v(LABEL, "+1) onCreate() \t" + this.hashCode());
        super.onCreate(savedInstanceState);
        // The layout must provide list_settings_button and mapStationMap, both looked up by id
        // below.
        setContentView(R.layout.station_map);

        // @todo eliminare il pulsante impostazioni (usare il menu invece)
        Button settingsButton = (Button) findViewById(R.id.list_settings_button);
        // Opens the options screen and passes this screen's action under PREVIOUS_ACTIVITY_KEY so
        // it can come back here; changedPanel then makes onPause finish this map.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(LABEL, "opening settings panel...");
                Intent intent = new Intent("it.torino.bike.ACTION_SHOW_OPTIONS");
                intent.putExtra(OptionsPanel.PREVIOUS_ACTIVITY_KEY, "it.torino.bike.ACTION_SHOW_STATION_MAP");
                startActivity(intent);
                changedPanel = true;
            }
        });

        //--- Marker bitmaps
        greenMarker = BitmapFactory.decodeResource(getResources(), R.drawable.marker_green);
        // Each decodeResource call reads the drawable once; the overlay draws these same bitmaps
        // on every redraw.
        redMarker = BitmapFactory.decodeResource(getResources(), R.drawable.marker_red);
        yellowMarker = BitmapFactory.decodeResource(getResources(), R.drawable.marker_yellow);
        onDefinition = BitmapFactory.decodeResource(getResources(),
                R.drawable.marker_ondefinition);
        onWork = BitmapFactory.decodeResource(getResources(), R.drawable.marker_onwork);
        yellowMan = BitmapFactory.decodeResource(getResources(), R.drawable.yellow_man);
        userMarker = BitmapFactory.decodeResource(getResources(),
                R.drawable.marker_blue_alt);

        // Analyzing caller intent
        String stationId = getIntent().getStringExtra("station_id");
        // At most one of "address" and "station_id" decides the centre: configMapControl checks
        // the address first and uses the station id only when no address was given.
        String address = getIntent().getStringExtra("address");
        // The presence of "position_remain" matters, not its value: refreshPanel sends an empty
        // string, which still turns off centring on the user.
        String remainOnPosition = getIntent().getStringExtra("position_remain");

        boolean centerOnUserPosition = true;
        if (remainOnPosition != null) {
            centerOnUserPosition = false;
        }

        // Marks the manager as serving the all-stations map with no current station before the
        // list is read.
        StationManager stationManager = StationManager.getInstance(this);
        stationManager.setStationView(true); // This panel display all stations
        stationManager.setCurrentStation(StationManager.NO_STATION);
        Vector<Station> stationList = stationManager.getStationList(Preferences.ORDER_MODE_NE2SW, true);

        // The list passed here becomes the overlay's fixed data set until a later call with a
        // non-null list replaces it.
        configMapControl(stationList, stationId, address, centerOnUserPosition);

        // ACTION_NETWORK_ERROR is registered too, but onReceive acts only on the refresh action,
        // so network-error broadcasts are logged and otherwise ignored.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("it.torino.bike.ACTION_STATION_REFRESH");
        intentFilter.addAction("it.torino.bike.ACTION_NETWORK_ERROR");
        
        //--- Create a BroadcastReceiver for ACTION_STATION_REFRESH and ACTION_NETWORK_ERROR.
        intentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                
                Log.d(LABEL, "Received intent: " + intent + " ... " + context.hashCode());
                if (intent.getAction().equals("it.torino.bike.ACTION_STATION_REFRESH")) {
                    // Mode 0 reloads only when the cached list is empty; otherwise the overlay
                    // keeps its current stations.
                    updateStationList(0, true);
                }
            }
        };
        
        // Register the broadcast receiver
        registerReceiver(intentReceiver, intentFilter);        
    }

    @Override
    protected void onStart() {

        Log.v(LABEL, "+2) onStart()  \t" + this.hashCode()); 
        // Paired with removeReference in onStop, so PositionManager is referenced only while this
        // map is started.
        PositionManager.getInstance(this).addReference();
        super.onStart();

        //--- Manage EXIT 
        Preferences preferences = Preferences.getInstance(context);
        
        // Any instance started while the EXIT preference key is present finishes itself at once in
        // onStart.
        if (preferences.containsKey("EXIT")){
            finish();
        }
    }
    
   @Override
    protected void onStop() {

        Log.v(LABEL, "-2) onStop()   \t" + this.hashCode());
        // Releases the reference taken in onStart; the pairing must stay balanced across
        // start/stop cycles.
        PositionManager.getInstance(this).removeReference();
        super.onStop();
    }

    @Override
    protected void onResume() {

        Log.v(LABEL, "+3) onResume() \t" + this.hashCode());      
        super.onResume();
    }

    @Override
    protected void onPause() {

        Log.v(LABEL, "-3) onPause()  \t" + this.hashCode());
        super.onPause();
        // Only finishes when another screen was launched from here; an ordinary pause, such as a
        // dialog or the screen turning off, keeps the map.
        if (changedPanel) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {

        Log.v(LABEL, "-1) onDestroy()\t" + this.hashCode());
        // Must unregister the receiver registered in onCreate, or the system reports it as leaked
        // when the activity is destroyed.
        unregisterReceiver(intentReceiver);
        super.onDestroy();
    }

    /** Pressing the back button while in the main tab */
    @Override
    public void onBackPressed() {

        Log.d(LABEL, "going back to intro...");
        // Back starts the main menu instead of calling super, so this activity is not finished
        // here; changedPanel makes onPause finish it.
        startActivity(new Intent("it.torino.bike.ACTION_SHOW_MAIN_MENU"));
        changedPanel = true;
    }

    /**
     * Refreshing the current station list either from the server or from the local cache The local 
     * update is performed when the map is shown right after the local list is updated by other 
     * listeners
     * 
     * @param mode synchronization mode
     * @param centerOnUserPosition
     */
    private void updateStationList(int mode, boolean centerOnUserPosition) {

        StationManager stationManager = StationManager.getInstance(this);

        // For example, mode 0 with 12 cached stations does nothing, mode 0 with an empty cache
        // reloads, and mode 1 always reloads; the reload passes no station id or address.
        if ((stationManager.getLastStationList(true).size() == 0) || (mode == 1)) {

            // Unlike onCreate, which passes true as the second argument, this reload passes false.
            Vector<Station> stationList = stationManager.getStationList(Preferences.ORDER_MODE_NE2SW, false);
            configMapControl(stationList, null, null, centerOnUserPosition);
        }
    }

    /**
     * Applies map settings and zoom 16, centres the map using the first case that holds (address,
     * then station id, then the user position if requested), and replaces the overlays only when
     * stationList is not null. Menu and retry paths pass a null list, so they only recentre and
     * keep the existing overlay and its address marker.
     */
    public void configMapControl(Vector<Station> stationList, String stationId, String address, boolean centerOnUserPosition) {

        MapView mapView = (MapView) findViewById(R.id.mapStationMap);
        MapController mapControl = mapView.getController();
        StationManager stationManager = StationManager.getInstance(this);

        //--- address point
        MyGeoPoint addressPoint = new MyGeoPoint();

        //--- Set Map
        mapView.setClickable(true);
        mapView.setBuiltInZoomControls(true);
        mapView.setSatellite(false);
        mapView.setStreetView(false);
        
        //--- Zoom
        mapControl.setZoom(16);

        // Forward-geocodes the address; the map centres on it and the overlay gets a marker only
        // when the lookup returns a result.
        if (address != null) {
            addressPoint.name = getString(R.string.search_result);
            
            Log.d(LABEL, "Set Map  centered on a given address: " + address);

            Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
            try {
                // Asks for up to 5 matches but uses only the first.
                List<Address> addresses = geoCoder.getFromLocationName(address, 5); // Max Results
                if (addresses != null && addresses.size() > 0) {

                    // GeoPoint takes microdegrees, so latitude 45.07 becomes 45070000 after
                    // multiplying by 1E6 and truncating to int.
                    addressPoint.geoPoint = new GeoPoint(
                            (int) (addresses.get(0).getLatitude() * 1E6), 
                            (int) (addresses.get(0).getLongitude() * 1E6));
                    // The overlay draws the address marker only when this field is non-empty, so a
                    // failed or empty lookup leaves no marker.
                    addressPoint.address = address; // marked once found

                    mapControl.animateTo(addressPoint.geoPoint);
                    mapView.invalidate();
                }
            } catch (IOException e) {
                // A geocoder I/O failure leaves the map at its previous centre and the address
                // marker hidden.
                e.printStackTrace();
            }

        } else if (stationId != null) {
            
            Log.d(LABEL, "Set Map  centered on a given station id");
            
            // A station id unknown to the manager shows a failure dialog and leaves the centre
            // unchanged.
            Station station = stationManager.getStation(stationId);
            if (station != null) {
                GeoPoint stationPosition = station.getGeoPoint();
                mapControl.animateTo(stationPosition);
            } else {
                Log.e(LABEL, "Unable to get station with the id " + stationId);
                DialogManager.createDialog(context, getString(R.string.op_fail), getString(R.string.station_fail), null);
            }
            
        } else if (centerOnUserPosition) {

            // With no known position, the map centres on the default city coordinates from
            // Position.
            Position userPosition = PositionManager.getInstance(this).getBestPosition();
            if (userPosition == null) {

                // Set on Torino
                userPosition = new Position(Position.DEFAULT_CITY_LATITUDE, Position.DEFAULT_CITY_LONGITUDE); 
                
                // Both the default position and the fallback point are null-checked before
                // animateTo is called.
                GeoPoint geoPoint = userPosition.toGeoPoint();
                if (geoPoint != null) {
                    mapControl.animateTo(geoPoint);
                } else {
                    geoPoint = new GeoPoint(45, 7);
                    if (geoPoint != null) mapControl.animateTo(geoPoint);
                }

            } else {

                // Check if user location is inside the area covered by the stations
                if ( (userPosition.latitude < stationManager.getMinLatitude() - 0.01 ) 
                        || (userPosition.latitude > stationManager.getMaxLatitude() + 0.01)
                        || (userPosition.longitude < stationManager.getMinLongitude() - 0.01 )
                        || (userPosition.longitude > stationManager.getMaxLongitude() + 0.01 )) {
                    
                    // Reached when the user lies more than 0.01 degrees outside the stations'
                    // bounding box; with a minimum latitude of 45.00, a user at 44.995 is inside
                    // and one at 44.98 is outside. Both branches animate to the user, but only
                    // this one catches failures.
                    Log.d(LABEL, "Set On User Position");

                    try {
                        mapControl.animateTo(userPosition.toGeoPoint());
                    } catch (Exception e) {
                        Log.e(LABEL, "animateTo user position", e);
                    }
                } else {
                    Log.d(LABEL, "userPosition.toGeoPoint()");
                    mapControl.animateTo(userPosition.toGeoPoint());
                }
            
            }
            // Runs for both the real and the default position, and may show the position-failure
            // dialog.
            userPositionAddress = getPositionAddress(userPosition);
        }

        // A null list, as from the menu or retry paths, leaves the current overlay and its
        // stations untouched.
        if (stationList != null) {

            List<Overlay> listOfOverlays = mapView.getOverlays();
            // Clearing first keeps exactly one MapOverlay, so repeated refreshes do not stack
            // layers that each draw every station.
            listOfOverlays.clear();
            
            // The overlay keeps this addressPoint, so an address found above is drawn on each
            // later redraw.
            MapOverlay stationOverlay = new MapOverlay(stationList, addressPoint);
            listOfOverlays.add(stationOverlay);
            
        } else {
            Log.d(LABEL, "stations is null");
        }

        // Forces a redraw so new overlays or a new centre appear even when no animation ran.
        mapView.invalidate();
    }

    /**
     * Reverse-geocodes one result and joins all its address lines, each followed by a newline; two
     * lines "A" and "B" give "A\nB\n". An empty or null result returns "". On an I/O error it
     * returns "" and shows a dialog offering retry or the location settings.
     */
    String getPositionAddress(Position position) {

        String addressString = "";
        Log.d(LABEL, "Long: " + position.longitude);
        Log.d(LABEL, "Lati: " + position.latitude);

        Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());
        try {
            List<Address> addresses = geoCoder.getFromLocation(
                    position.latitude, 
                    position.longitude, 
                    1); // Max 1 Result

            // getMaxAddressLineIndex is inclusive, hence the <= bound.
            if (addresses != null && addresses.size() > 0)
                for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++)
                    addressString += addresses.get(0).getAddressLine(i) + "\n";
            
            Log.d(LABEL, "getPositionAddress" + addressString);

        } catch (IOException e) {

            Log.e(LABEL, e.getMessage() + " geoCoder.getFromLocation");

            // create message for position failure
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.position_fail));

            builder.setPositiveButton(R.string.position_fail_retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    Log.d(LABEL, "set on user position");
                    // Retry recentres with a null list, which calls this method again, so each
                    // further failure opens another dialog.
                    configMapControl(null, null, null, true);
                }
            });

            builder.setNeutralButton(R.string.position_fail_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // changedPanel makes this map finish on pause once the settings screen opens.
                    startActivityForResult(settingsIntent, 42);
                    changedPanel = true;
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
        return addressString;
    }

    /**
     * Draws a marker with its bottom centre on screenPoint and a speech-bubble bitmap centred
     * above it, then writes two text lines inside the bubble. With a 40x50 marker, a 200x80 bubble
     * and point (300,400), the marker's top-left is (280,350) and the bubble's is (200,270). The
     * bubble is decoded from icon_id on every call.
     */
    void setMarkerAndPopup(GeoPoint geoPoint, Bitmap marker, MapView mapView, Canvas canvas,
                           Point screenPoint, String name, String address, int icon_id){

        // Get pop template (speech bouble)
        Bitmap popup = BitmapFactory.decodeResource(getResources(), icon_id);

        //Draw pop up
        canvas.drawBitmap(popup, screenPoint.x - (popup.getWidth() >> 1), screenPoint.y
                - popup.getHeight() - marker.getHeight(), null);
        // Draw marker
        canvas.drawBitmap(marker, screenPoint.x - (marker.getWidth() >> 1), screenPoint.y
                - marker.getHeight(), null);

        // Text baselines sit at 7% and 14% of the bubble width below its top edge, 4% in from its
        // left edge; a 200-pixel bubble puts them 14 and 28 pixels down and 8 pixels in.
        double line_height = 0.07; // Line hight (It depends on the pop up)

        // The same paint serves both lines; only its style changes for the address line.
        Paint linePaint = new Paint();

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1);
        linePaint.setColor(Color.WHITE);
        linePaint.setAntiAlias(true);

        // Station Name
        canvas.drawText(
                name,
                (int) (screenPoint.x - popup.getWidth() / 2 + popup.getWidth() * 0.04),
                (int) (screenPoint.y - popup.getHeight() - marker.getHeight() + popup.getWidth()
                        * line_height), linePaint);

        // Position Address
        linePaint.setStyle(Paint.Style.FILL);

        // popup.getWidth() / 2 is integer division, so an odd width drops half a pixel before the
        // 4% offset is added.
        double x = screenPoint.x - popup.getWidth() / 2 + popup.getWidth() * 0.04;
        double y = screenPoint.y - popup.getHeight() - marker.getHeight() + popup.getWidth()
                * (line_height * 2);
        canvas.drawText(address, (int) x, (int) y, linePaint);

    }

    /** Creating the options menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Items come from R.menu.menu; onOptionsItemSelected handles the ids it knows.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    /** Event on the options menu */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            
            case R.id.menu_refresh:
                
                Log.d(LABEL, "refreshing station list...");
                // Asks the manager to refresh; this branch does not redraw, so the map changes
                // only when the refresh receiver runs updateStationList.
                StationManager.getInstance(context).updateStationList();
                break;
                
            case R.id.menu_filter:
                
                Log.d(LABEL, "set station filter");
                // Filter changes are saved as preference keys and take effect the next time the
                // overlay draws.
                showFilterDialog();
                break;
                
            case R.id.menu_search:
                
                Log.d(LABEL, "going to search");
                // Delayed start behind a progress dialog, because the search screen takes time to
                // render.
                startActivityWithProgressBar("it.torino.bike.ACTION_SHOW_SEARCH");
                break;
                
            case R.id.menu_userPosition:
                
                Log.d(LABEL, "set on user position");
                // A null list recentres on the user and refreshes their address without rebuilding
                // the station overlay.
                configMapControl(null, null, null, true);
                break;
                
            case R.id.menu_mixare:
                
                Log.d(LABEL, "go to mixare activity");
                Intent i = new Intent("it.torino.bike.mixare.ACTION_SHOW_MIXARE");

                Preferences preferences = Preferences.getInstance(context);
                // The activity opens only when the "mixare_datasource" key exists; otherwise the
                // menu item just logs an error.
                if (preferences.containsKey("mixare_datasource")) {
                    Log.d(LABEL, "DataSource on memory");
                    i.putExtra("previous_activity", "it.torino.bike.ACTION_SHOW_STATION_MAP");
                    startActivity(i);
                    changedPanel = true;
                } else {
                    Log.e(LABEL, "Mixare datasource not found");
                }
                break;

            default:
                
                // Ids not handled here go to the framework's default handling, whose result is
                // returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Helper method to track the initialization of a panel requiring some time to rendered.
     * 
     * @param action name of the action to issue
     */
    private void startActivityWithProgressBar(final String action) {

        // The dialog is indeterminate and not cancelable, so it blocks input until the background
        // thread dismisses it about 2 seconds later.
        progressDialog = ProgressDialog.show(context, "", getString(R.string.wait), true, false);
        new Thread() {
            public void run() {
                try {
                    sleep(2000L);
                    startActivity(new Intent(action));
                    changedPanel = true;
                } catch (Exception e) {

                    Log.e(LABEL, e.getMessage());
                }

                // Runs even if sleeping or starting the activity threw, so the dialog never stays
                // open.
                progressDialog.dismiss();
            }
        }.start();
    }
    
    /**
     * Refresh this view preserving the station filters.
     */
    private void refreshPanel(){
        
        //--- Creates an Intent for this activity. 
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Restarts this screen with "position_remain", so the new instance keeps its centre
        // instead of jumping to the user, while the filter preferences carry over.
        i.setAction("it.torino.bike.ACTION_SHOW_STATION_MAP");
        i.putExtra("position_remain", "");
   
        //--- Start the activity with the PrograssBar
        
        progressDialog = ProgressDialog.show(context, "", getString(R.string.wait), true, false);
        new Thread() {

            public void run() {
                try {
                    sleep(2000L);
                    // changedPanel makes the current instance finish on its next pause, leaving
                    // only the new one.
                    startActivity(new Intent(i));
                    changedPanel = true;
                } catch (Exception e) {
                    Log.e(LABEL, e.getMessage());
                }

                progressDialog.dismiss();
            }
        }.start();
    }
    
    /*
     * Station Filter UI Members
     */
    final CharSequence[] items = { "In costruzione", "In manutenzione", "In definizione" };
    /**
     * selections[i] is the checked state of items[i], and each label doubles as the preference key
     * that makes that status visible.
     */
    final boolean[] selections = new boolean[items.length];

    /**
     * Set a filter so that only station of certain type will be visible 
     * 
     * @return the dialog shown
     */
    private AlertDialog showFilterDialog() {
        
        Preferences preferences = Preferences.getInstance(context);
        
        // Rebuilds the checked states from the preferences each time, so the dialog opens showing
        // the stored filter.
        for (int i = 0; i < items.length; i++) {
            
            if (preferences.containsKey("" + items[i])) {
                selections[i] = true;
            } else {
                selections[i] = false;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.filter_label));

        // The selection handler reads selections[clicked] rather than its boolean argument, so it
        // relies on this array holding the new checked state when it runs.
        builder.setMultiChoiceItems(items, selections, new DialogSelectionClickHandler());

        // The button only closes the dialog; each checkbox change is saved the moment it is
        // clicked.
        builder.setPositiveButton("OK", new DialogButtonClickHandler());

        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Receive the positive event from the dialog; the dialog just closes.
     */
    private class DialogButtonClickHandler implements DialogInterface.OnClickListener {
        
        public void onClick(DialogInterface dialog, int clicked) {
        }
    }

    /**
     * Set or reset the preferences key that filter the station status
     */
    private class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
        
        /**
         * An unchecked item removes its key and a checked one stores it with an empty value; only
         * the key's presence is ever tested, by the overlay and by showFilterDialog.
         */
        public void onClick(DialogInterface dialog, int clicked, boolean selected) {
            
            Preferences preferences = Preferences.getInstance(context);
            
            if (selections[clicked] == false) {
                try {
                    preferences.removeKey("" + items[clicked]);
                } catch (Exception e) {
                    Log.e(LABEL, e.getMessage(), e);
                }
            } else {

                // Key used to filter station
                try {
                    preferences.set("" + items[clicked], "");
                } catch (Exception e) {
                    Log.e(LABEL, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Manage the map layer showing stations, status marker and position
     */
    class MapOverlay extends com.google.android.maps.Overlay implements Overlay.Snappable {

        /**
         * The station whose popup is shown, or null for none; onTouchEvent sets and clears it, and
         * draw and getHitBanner read it.
         */
        private Station popupStation = null;
        /**
         * Fixed at construction; configMapControl builds a new overlay when the list changes.
         */
        private Vector<Station> stations;
        private MyGeoPoint addressPoint;

        public MapOverlay(Vector<Station> stations, MyGeoPoint addressPoint) {

            this.stations = stations;
            this.addressPoint = addressPoint;
        }

        @Override
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {

            // Lets the base Overlay draw first; this overlay then paints everything on top.
            super.draw(canvas, mapView, shadow);

            Projection projection = mapView.getProjection();

            //--- Station list
            Preferences preferences = Preferences.getInstance(context);
           
            // Stations are drawn in list order, so later ones overlap earlier ones.
            for (int i = 0; i < stations.size(); i++) {

                Station station = stations.elementAt(i);

                GeoPoint geoPoint = station.getGeoPoint();
                Point screenPoint = projection.toPixels(geoPoint, null);
                Bitmap marker = getMarkerFromStatus(station.status);

                // Show only Station in a certain Status
                boolean setStationMarker =
                    (preferences.containsKey(Station.getStatusString(station.status)) 
                                         || (station.status == Station.STATUS_IN_SERVICE) 
                                         || (station.status == Station.STATUS_OUT_OF_SERVICE));
                // In-service and out-of-service stations are always shown; any other status is
                // shown only while a preference key equal to Station.getStatusString(status)
                // exists. For example, a station under maintenance appears only after its key is
                // set.
                if (setStationMarker) {
                    // Offsetting by half the width and the full height puts the marker's bottom
                    // tip on the station's point.
                    canvas.drawBitmap(marker, screenPoint.x - (marker.getWidth() >> 1), screenPoint.y
                            - marker.getHeight(), null);
                }
            }

            // Popup Station Info
            if (popupStation != null) {
                Bitmap marker;

                marker = getMarkerFromStatus(popupStation.status);

                Point screenPoint = projection.toPixels(popupStation.getGeoPoint(), null);

                // The popup uses the marker for the station's status, and it is drawn after all
                // markers so it stays on top.
                setMarkerAndPopup(null, marker, mapView, canvas, screenPoint,
                        popupStation.name, popupStation.address, R.drawable.popup);

            }

            // Set Marker on a given address
            if (!addressPoint.address.equalsIgnoreCase("")) {

                // This branch runs on every redraw, so the log line repeats each time the map
                // draws.
                Log.d(LABEL, "Set marker on a given address " + addressPoint.address + "---"
                        + addressPoint);

                Point screenPoint = new Point();
                mapView.getProjection().toPixels(addressPoint.geoPoint, screenPoint);
                setMarkerAndPopup(addressPoint.geoPoint, yellowMan, mapView, canvas, screenPoint,
                        addressPoint.name, addressPoint.address, R.drawable.popup_s);
            }

            // Get user Position
            Position userPosition = PositionManager.getInstance(context).getBestPosition();
            // The user marker is drawn last, above stations and popups, whenever a position is
            // known, whatever the filter says.
            if (userPosition != null) {
                
                //@todo implementare classe GeoPoint in position per prevenire errori
                GeoPoint geoPoint = userPosition.toGeoPoint();

                if (geoPoint != null) {
                    Point screenPoint = new Point();
                    projection.toPixels(geoPoint, screenPoint);
                    setMarkerAndPopup(geoPoint, userMarker, mapView, canvas, screenPoint,
                            getString(R.string.you_are_here), userPositionAddress, R.drawable.popup_s);
                }
            }
            // Returns true from the timed draw.
            return true;
        }
        
        @Override
        public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
            
            // Snapping is never used; returning false tells the map no item was snapped to.
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {

            // A tap on the open popup's banner opens the details of that station; popupStation
            // cannot be null here because getHitBanner returns false when it is.
            boolean selectedPopup = getHitBanner(mapView, event);
            if (selectedPopup) {
                
                //--- Searching the station index, according to the current ordering
                Vector<Station> stationList = StationManager.getInstance(context)
                                                    .getStationList(
                                                            Preferences.getInstance(context).getOrderMode(), 
                                                            true);
                // Scans the list in the user's current order for the popup station; if it is
                // missing, stationIndex ends equal to the list size.
                int stationIndex = 0;
                for (; stationIndex < stationList.size(); stationIndex++) {

                    if (popupStation.id.equals(stationList.elementAt(stationIndex).id)) {
                        break;
                    }
                }
                
                //--- Creates an Intent to show detailed information of the selected station. 
                Log.v(LABEL, "Showing details of '" + popupStation.name + "'");
                Intent intent = new Intent("it.torino.bike.ACTION_SHOW_STATION_DETAILS");
                // The details screen gets the station by "station_id"; "station_index" is always
                // sent as -1.
                intent.putExtra("station_index", -1);
                intent.putExtra("station_id", popupStation.id);
                startActivity(intent);
                changedPanel = true;
            }

            // Marker hit-testing runs even after a banner tap, so a tap can both open details and
            // change or clear the popup.
            Station hitStation = getHitStation(mapView, event);
            if (hitStation != null) {

                // if the desired station is not the popup, show it.
                if (hitStation != popupStation) {

                    Preferences preferences = Preferences.getInstance(context);

                    // Show the popup only if the status is among the preferences filter
                    if (preferences.containsKey(Station.getStatusString(hitStation.status))
                            || (hitStation.status == Station.STATUS_IN_SERVICE) 
                            || (hitStation.status == Station.STATUS_OUT_OF_SERVICE)) {

                        // The same visibility rule as in draw applies, so a tap on a hidden
                        // station's spot shows no popup.
                        popupStation = hitStation;
                        Log.v(LABEL, "Showing details of '" + popupStation.name + "'");

                        // update the map
                        MapController mc = mapView.getController();
                        // Centres the map on the chosen station; invalidate makes its popup
                        // appear.
                        mc.animateTo(popupStation.getGeoPoint());
                        mapView.invalidate();
                    }
                }
            } else {

                // Reset popup if no station have been hit
                if (popupStation != null) {
                    // A tap on empty map closes any open popup.
                    popupStation = null;
                }
                mapView.invalidate();
            }
            // Returning false lets the MapView keep handling the touch, so panning and zooming
            // still work.
            return false;
        }

        /**
         * Recall the marker icon according to the station status
         * 
         * @param status station status
         * @return bitmap
         */
        private Bitmap getMarkerFromStatus(int status) {

            // Building and planned stations share one marker, and every status not listed, such as
            // out of service, gets the red marker.
            Bitmap marker;
            //@todo implementare le altre tipologie di marker

            if (status == Station.STATUS_IN_SERVICE) {
                marker = greenMarker;
                
            } else if (status == Station.STATUS_MAINTENANCE) {
                marker = onWork;
                
            } else if (status == Station.STATUS_BUILDING) {
                marker = onDefinition;
                
            } else if (status == Station.STATUS_PLANNED) {
                marker = onDefinition;
                
            } else {
                marker = redMarker;
            }
            
            return marker;
        }

        /**
         * Check if the mouse has been used to select the popup banner showing some basic
         * information
         * 
         * @param mapView
         * @param event
         * @return
         */
        private boolean getHitBanner(MapView mapView, MotionEvent event) {

            if (popupStation == null) {
                return false;
            }

            // The hit area is the banner's size, centred above a green marker's height: with a
            // 200x80 banner, a 50-pixel marker and point (300,400), it spans x 200..400 and y
            // 270..350.
            Bitmap banner = BitmapFactory.decodeResource(getResources(), R.drawable.banner);
            Bitmap marker = BitmapFactory.decodeResource(getResources(), R.drawable.marker_green);
            RectF hitTestArea = new RectF();
            Projection projection = mapView.getProjection();
            Point screenPoint = projection.toPixels(popupStation.getGeoPoint(), null);

            hitTestArea.set(screenPoint.x - (banner.getWidth() >> 1), screenPoint.y
                            - banner.getHeight() - marker.getHeight(), screenPoint.x
                            + (banner.getWidth() >> 1), screenPoint.y - marker.getHeight());

            return hitTestArea.contains(event.getX(), event.getY());
        }

        /**
         * Check if the mouse touch one of the station markers 
         * 
         * @param mapView
         * @param event
         * @return
         */
        private Station getHitStation(MapView mapView, MotionEvent event) {

            // Every station is tested with the green marker's size. When markers overlap, the last
            // matching station in the list wins, because the loop keeps overwriting hitStation.
            Bitmap marker = BitmapFactory.decodeResource(getResources(), R.drawable.marker_green);
            RectF hitTestArea = new RectF();
            Station hitStation = null;
            Projection projection = mapView.getProjection();

            for (int i = 0; i < stations.size(); i++) {

                Point screenPoint = projection.toPixels(stations.elementAt(i).getGeoPoint(), null);

                hitTestArea.set(
                        screenPoint.x - (marker.getWidth() >> 1),
                        screenPoint.y - marker.getHeight(),
                        screenPoint.x + (marker.getWidth() >> 1), 
                        screenPoint.y);

                // Stations hidden by the filter are tested too; onTouchEvent applies the filter
                // before showing a popup.
                if (hitTestArea.contains(event.getX(), event.getY())) {
                    hitStation = stations.elementAt(i);
                }
            }
            
            return hitStation;
        }
    }

    /**
     * Class for address/GeoPoint Info
     */
    class MyGeoPoint {
        
        /**
         * Describes the searched address point; configMapControl fills all three fields only after
         * a successful geocode.
         */
        GeoPoint geoPoint;
        String name;
        String address;

        MyGeoPoint() {
            
            // An empty address means the overlay draws no address marker; the point and name
            // matter only once the address is set.
            geoPoint = new GeoPoint(0, 0);
            name = "";
            address = "";
        }
    }
}
