/*
 * Shows the stations kept by StationManager in the order set in Preferences, one row each with
 * name, address, bike and free-slot counts and distance, and leads on to station details, the main
 * menu or the options screen. onCreate clears the manager's current station and route, wires the
 * buttons, builds the list and registers a receiver so that a station-refresh broadcast rebuilds
 * it. onStart and onStop add and remove a PositionManager reference in pairs. Each move to another
 * screen sets changedPanel, so the next onPause finishes this activity. The refresh menu item
 * waits five seconds on a background thread, asks StationManager to update, then closes its
 * progress dialog.
 */
package it.torino.bike;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import it.torino.bike.engine.PositionManager;
import it.torino.bike.engine.Preferences;
import it.torino.bike.engine.StationManager;
import it.torino.bike.objects.Station;
import it.torino.bike.util.Log;

import java.util.HashMap;
import java.util.Vector;

public class StationListPanel extends ListActivity {
	public static final String LABEL = StationListPanel.class.getSimpleName();
	
	public static final int MENU_ITEM_REFRESH = 1;
	
	/**
	 * Holds the activity itself so the anonymous listeners and the thread below can reach it,
	 * since inside them this names the inner object.
	 */
	private Context context = this;
	
	/**
	 * flag that check if the panel should be killed at pause
	 */
	private boolean changedPanel = false;
	
	/**
	 * listener for the click of a list item
	 */
	private AdapterView.OnItemClickListener itemClickListener = null;
	
	/**
	 * receiver for intents 
	 */
	private BroadcastReceiver intentReceiver = null;
	
	    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	Log.v(LABEL, "+1) onCreate() 	"+hashCode());
		super.onCreate(savedInstanceState);
		StationManager stationManager = StationManager.getInstance(context);
		// Clears the selected station and every route field, so no earlier selection or route
		// survives while the list is on screen.
		stationManager.setStationView(false);
		stationManager.setCurrentStation(StationManager.NO_STATION);
		stationManager.setCurrentRouteSummary(null);
		stationManager.setCurrentRouteInstructions(null);
		stationManager.setCurrentRoutePoints(null);
		
		getListView().setOnCreateContextMenuListener(this);
        // Must come before configUiControls and updateStationList, which look up views from this
        // layout with findViewById.
        setContentView(R.layout.station_list);
        
        configUiControls();
        
        /*
         * listener for a click on a list item (a station row)
         */
        itemClickListener = new AdapterView.OnItemClickListener() {
        	
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.v(LABEL, "item # "+position+", listing station details...");
				try {
					Intent stationDetailsIntent = new Intent("it.torino.bike.ACTION_SHOW_STATION_DETAILS");
					// The row position indexes the last station list, so a row matches its station
					// only while that list keeps the order the rows were built in; a bad index
					// throws and falls into the catch below.
					stationDetailsIntent.putExtra("station_id", StationManager.getInstance(context).getLastStationList(false).elementAt(position).id);
		            startActivity(stationDetailsIntent);
		            // Set only after startActivity returns, so on failure the panel stays alive
		            // and the user can tap again.
		            changedPanel = true;
				}
				catch(Exception e) {
					Log.w(LABEL, "Error on start activity, retry");
				}
			}
		};
		
		// Runs after itemClickListener is assigned, because updateStationList installs it on the
		// list view.
		updateStationList();
      
  		/*
  		 * Register this activity to receive Application specific intents
  		 */
  		IntentFilter intentFilter = new IntentFilter();
  		intentFilter.addAction("it.torino.bike.ACTION_STATION_REFRESH");
  		intentFilter.addAction("it.torino.bike.ACTION_NETWORK_ERROR");
  		intentReceiver = new BroadcastReceiver() {
  			@Override
  			public void onReceive(Context context, Intent intent) {
  				Log.d(LABEL, "Received intent: "+intent+" ... "+context.hashCode());
  				
  				// Only the refresh action rebuilds the list; a network-error broadcast is just
  				// logged.
  				if (intent.getAction().equals("it.torino.bike.ACTION_STATION_REFRESH")) {
  					updateStationList();
  				}
  			}
  		};
  		// Balanced by unregisterReceiver in onDestroy.
  		registerReceiver(intentReceiver, intentFilter);
  		
    }
    
    @Override
	protected void onStart() {
		Log.v(LABEL, "+2) onStart()  	"+hashCode());
		
		// Paired with removeReference in onStop, so position tracking is counted as in use only
		// while this screen is visible.
		PositionManager.getInstance(this).addReference();
		super.onStart();
	
		// The mere presence of the EXIT key, whatever its value, closes the screen on every start.
		if (Preferences.getInstance(context).containsKey("EXIT")) {
			this.finish();
		}
	}
	
	@Override
	protected void onStop() {
		Log.v(LABEL, "-2) onStop()   	"+hashCode());
		PositionManager.getInstance(this).removeReference();
		super.onStop();
	}
	
	@Override
	protected void onResume()
	{
		Log.v(LABEL, "+3) onResume() 	"+hashCode());
        super.onResume();        
	}
    
    @Override
	protected void onPause() {
		Log.v(LABEL, "-3) onPause()  	"+hashCode());
	    super.onPause();
	    
	    /*
	     * if we changed panel, the current panel must die 
	     */
	    if (changedPanel)
	    	this.finish();
    }
    
    
	@Override
	protected void onDestroy() {   
	    Log.v(LABEL, "-1) onDestroy()	"+hashCode());
	    unregisterReceiver(intentReceiver);
	    super.onDestroy();
	}
    
	
	
	/**
	 * Left empty; row clicks go to itemClickListener, which updateStationList puts on the list
	 * view in place of the activity's own handler.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {		
	}
	

	/**
	 * Update the entire station list
	 */
	private void updateStationList() {
		Log.d(LABEL, "updateStationList");
		
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(itemClickListener);
		
		// map keys  
		String[] key = new String[] {"station_name", "station_address", "count_bike_available", "count_place_available", "station_distance"};

		// Ids of views in station_list_row
		int[] id = new int[] 
		              {
				R.id.itemStationName,
		        R.id.itemStationAddress,
		        R.id.itemGreenCount,
		        R.id.itemGreyCount,
		        R.id.itemDistance
		              };
		
		
		Preferences settings = Preferences.getInstance(this);
		StationManager sm = StationManager.getInstance(this);
		
		// The order mode from Preferences decides the row order.
		Vector<Station> stationList = sm.getStationList(settings.getOrderMode(), false);
		
		Log.d(LABEL, "Staion list size: "+stationList.size());
		
		Vector<HashMap<String, String>> fillMaps = new Vector<HashMap<String, String>>();

		for (int i = 0; i < stationList.size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(key[0], stationList.elementAt(i).name);
			map.put(key[1], stationList.elementAt(i).address);
			map.put(key[2], stationList.elementAt(i).bikes+"");
			map.put(key[3], stationList.elementAt(i).empty+"");
			
			
			// Distance is in kilometres: 2.46 shows as "2.5 km", 0.35 becomes 350 and shows as
			// "350.0 m"; the decimal separator follows the default locale.
			if (stationList.elementAt(i).distance>=1) 
				map.put(key[4], String.format("%.1f", stationList.elementAt(i).distance)+" km");
			else
				map.put(key[4], String.format("%.1f", stationList.elementAt(i).distance*1000)+" m");

			fillMaps.add(map);
		}
		
		// Each key[i] is bound to view id[i] of station_list_row, so the two arrays must stay the
		// same length and order.
		SimpleAdapter adapter = new SimpleAdapter(this, fillMaps, R.layout.station_list_row, key, id);
		setListAdapter(adapter);
		
		// Asks for fresh GPS and network positions after every rebuild.
		PositionManager.getInstance(this).getGpsPosition();
		PositionManager.getInstance(this).getNetworkPosition();

	}
	
	@Override
	public void onBackPressed() {
		Log.d(LABEL, "going back to intro...");
		// Does not call super; it opens the main menu and sets changedPanel so onPause finishes
		// this screen.
		startActivity(new Intent("it.torino.bike.ACTION_SHOW_MAIN_MENU"));
		changedPanel = true;
	}
	
	
	/**
	 * configure gui controls
	 */
	private void configUiControls() {
        Button backButton = (Button) findViewById(R.id.list_intro_button);
        Button settingsButton = (Button) findViewById(R.id.list_settings_button);
        
        backButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			onBackPressed();
    			
    		}
    	});
        
        settingsButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			Log.d(LABEL, "opening settings panel...");
    			Intent preferenceIntent = new Intent("it.torino.bike.ACTION_SHOW_OPTIONS");
    			// Tells the options screen which action to open when it returns.
    			preferenceIntent.putExtra(OptionsPanel.PREVIOUS_ACTIVITY_KEY, "it.torino.bike.ACTION_SHOW_STATION_LIST");
    			startActivity(preferenceIntent);
    			changedPanel = true;
    		}
    	});
	}
	
	
    /**
     * Creates the option menu 
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        // refresh station list
        MenuItem itemRefresh = menu.add(0, MENU_ITEM_REFRESH, 0, R.string.menu_refresh);
        itemRefresh.setIcon(R.drawable.menu_refresh);
        itemRefresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {
				Log.d(LABEL, "refreshing station list...");
				// Indeterminate and not cancelable, so it stays up until the thread below
				// dismisses it.
				final ProgressDialog progressDialog = ProgressDialog.show(context, "", getString(R.string.wait), true, false);
				new Thread() {
		    		@Override
		    		public void run() { 
		    			try {
		    			    // Waits 5000 ms before asking StationManager to update; any exception
		    			    // is only logged.
		    			    sleep(5000);
		    			    StationManager.getInstance(context).updateStationList();
		    			  }
		    			  catch (Exception e) {   
		    				  Log.e(LABEL, e.getMessage());
		    			  }			    			  
		    			
		    			// Outside the try, so the dialog is dismissed whether the update succeeded
		    			// or failed.
		    			progressDialog.dismiss();
		    		}
		    	}.start();
				
				return true;
			}
		});
                
        // Returning true lets the menu be shown.
        return true;
    }
}
