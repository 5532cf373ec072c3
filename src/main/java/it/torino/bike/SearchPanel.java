/*
 * Lets the user type a place, turns each edit of the search field into up to 20 geocoded address
 * strings shown in a list, and on a tap opens the station map with the chosen address. Text
 * changes drive list(), which fills the ListView and attaches a click listener that calls
 * goToStaionMapWithParam. That method shows a progress dialog, waits on a worker thread and then
 * fires the map intent with an "address" extra. The changedPanel flag, set when leaving by back or
 * by a selection, makes onPause finish this activity. onStart and onStop pair addReference and
 * removeReference on the PositionManager instance.
 */
package it.torino.bike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.torino.bike.engine.PositionManager;
import it.torino.bike.engine.Preferences;
import it.torino.bike.ui.DialogManager;
import it.torino.bike.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity to search an address and show it on the station map
 * 
 */
public class SearchPanel extends Activity {

	public static final String LABEL = SearchPanel.class.getSimpleName();
	private ProgressDialog progressDialog;
	
	//Activity status
	private Context context = this;	//For inner class
	/**
	 * Becomes true once another panel has been launched, so the next onPause finishes this
	 * activity instead of leaving it underneath.
	 */
	private boolean changedPanel = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(LABEL, "+1) onCreate() \t" + hashCode());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);
		configUiControls();
		
		
		// Search intent
	    Intent intent = getIntent();
	    // A query delivered by a search intent is only echoed as a toast through doMySearch; it is
	    // not geocoded.
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	      String query = intent.getStringExtra(SearchManager.QUERY);
	      doMySearch(query);
	    }
		
	}
	
	private void list(String string) {
		ListView ls = (ListView) findViewById(R.id.search_listView);      
        Geocoder gc = new Geocoder(getBaseContext(), Locale.getDefault());
        List<Address> locationList = null;
        String addressLong = "";

        // An empty query does nothing, so the list keeps whatever adapter it had from the previous
        // input.
        if (!string.equalsIgnoreCase("")) {
            Log.d(LABEL, string);

            try {
                // Asks for at most 20 matches; the geocoder can throw, for example on a network
                // failure, and the catch below only logs that.
                locationList = gc.getFromLocationName(string, 20);

                if (locationList != null && locationList.size() > 0) {
                    ArrayList<String> locationArrayList = new ArrayList<String>();
                    for (int i = 0; i < locationList.size(); i++) {
                        Address address = locationList.get(i);
                        // Joins the first two address lines when a second exists, e.g. lines "Via
                        // Roma 1" and "10121 Torino" with max index 1 give "Via Roma 1 10121
                        // Torino"; with max index 0 only the first line is used.
                        addressLong  =  address.getAddressLine(0) + (address.getMaxAddressLineIndex() > 0 ? " " + address.getAddressLine(1) : "");
                        locationArrayList.add(addressLong);
                    }

                    // now time to copy array list to simple string array
                   String[] locationArray = new String[locationArrayList.size()];
                    locationArrayList.toArray(locationArray);

                    // now set the adapter of the List View
                     ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,R.layout.text_view, locationArray);
                    // Each keystroke replaces the adapter and, below, the click listener, so the
                    // list always reflects the latest text.
                    ls.setAdapter(arrayAdapter);
                    ls.setTextFilterEnabled(true);
                    ls.setBackgroundColor(Color.WHITE);
                    ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        	// Reads the tapped row's text directly, which relies on
                        	// R.layout.text_view producing a TextView for each row.
                        	String address = (String)((TextView) view).getText();
                        	Log.d(LABEL, address);
    						Toast.makeText(context, address, Toast.LENGTH_SHORT).show();
    						goToStaionMapWithParam(address);
                        }
                     });
                }

                else {
                    // Raised whenever the geocoder returns null or no results, which can happen on
                    // any keystroke that matches nothing.
                    AlertDialog.Builder adb = new AlertDialog.Builder(SearchPanel.this);
                    adb.setTitle("Google Map");
                    adb.setMessage("Please Provide the Proper Place");
                    adb.setPositiveButton("Close", null);
                    adb.show();

                }
            }
            catch (Exception e) {
                Log.e(LABEL, e.getMessage());
                e.printStackTrace();
            }
             }
        }
	
	
	private void doMySearch(String query) {
		Log.d(LABEL, "doMySearch");
		Toast.makeText(getApplicationContext(), query, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onStart() {
		Log.v(LABEL, "+2) onStart()  \t" + hashCode());
		// Registers this screen with the shared position manager while visible; onStop releases
		// the same reference.
		PositionManager.getInstance(SearchPanel.this).addReference();
		super.onStart();
		
		// EXIT Requested
		if (Preferences.getInstance(context).containsKey("EXIT")) {
			finish();
		}

	}

	@Override
	protected void onStop() {
		Log.v(LABEL, "-2) onStop()   \t" + hashCode());
		PositionManager.getInstance(SearchPanel.this).removeReference();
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

		// Finishing here drops the panel once the map has been started from back or from a
		// selection.
		if (changedPanel) {
			finish();
		}
		
	}

	@Override
	protected void onDestroy() {
		Log.v(LABEL, "-1) onDestroy()\t" + hashCode());
		super.onDestroy();
	}

	
	/**
	 * Back
	 */
	@Override
	public void onBackPressed() {
		Log.d(LABEL, "going back to station details...");
		// Back does not finish directly; it opens the station map and relies on the flag so
		// onPause finishes this activity.
		startActivity(new Intent("it.torino.bike.ACTION_SHOW_STATION_MAP"));
		changedPanel = true;
	}

    
	/**
	 * Configure the UI Controls
	 */
	private void  configUiControls() {
		
		final Button backButton = (Button)findViewById(R.id.map_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(LABEL, "onBackPressed");
				onBackPressed();
			}
		});
		
	try{	
		final EditText searchEdit = (EditText)findViewById(R.id.search_editText);
		searchEdit.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {}
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        		// Runs on every character change: opens the system search UI and then geocodes
	        		// the whole current text.
	        		onSearchRequested();
	        		list(""+s);
	        }
		});
	}catch(Exception e){
		Log.e(LABEL, e.getMessage(),e);
		}
	
	
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		
		super.onConfigurationChanged(newConfig);
		Log.d(LABEL, "New Config");

		// Hardware keyboard state is checked first; the soft keyboardHidden value is consulted
		// only when hardKeyboardHidden is neither NO nor YES. The logo is hidden while a keyboard
		// is exposed.
		if(newConfig.hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_NO){
			Log.d(LABEL, "HARDKEYBOARDHIDDEN_NO");
			findViewById(R.id.search_panel_logo).setVisibility(View.INVISIBLE);
		}
		else if(newConfig.hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_YES){
			Log.d(LABEL, "HARDKEYBOARDHIDDEN_YES");
			findViewById(R.id.search_panel_logo).setVisibility(View.VISIBLE);
		}
		
		else if(newConfig.keyboardHidden==Configuration.KEYBOARDHIDDEN_NO){
			Log.d(LABEL, "KEYBOARDHIDDEN_NO");
			findViewById(R.id.search_panel_logo).setVisibility(View.INVISIBLE);
		}
		else if(newConfig.keyboardHidden==Configuration.KEYBOARDHIDDEN_YES){
			Log.d(LABEL, "KEYBOARDHIDDEN_YES");
			findViewById(R.id.search_panel_logo).setVisibility(View.VISIBLE);
		}
		
	}
	
	
	/**
	 * Shows the given text in a dialog titled "Test" through DialogManager.
	 */
	void msgbox(String string) {
		DialogManager.createDialog(this	,"Test",string,null);
		
	}
	
	
	private void  goToStaionMapWithParam(final String param) {
		
		Log.d(LABEL, "going back to station map...");
		
        // Indeterminate and not cancelable, so the user cannot dismiss it during the wait below.
        progressDialog = ProgressDialog.show(context, "", getString(R.string.wait), true, false);
        
        new Thread() {

	          public void run() {
	              try {
	                  // Holds for 2000 ms on the worker thread before launching the map, with the
	                  // progress dialog visible meanwhile.
	                  sleep(2000);
	                  
		                  Intent i = new Intent("it.torino.bike.ACTION_SHOW_STATION_MAP");
		                  i.putExtra("address", param);
		                  startActivity(i);
						changedPanel = true;
	                  
	              }
	              catch (Exception e) {
	            	  Log.e(LABEL, e.getMessage());
	              }

	              // Reached whether the intent was started or an exception was logged, so the
	              // dialog is closed in both cases.
	              progressDialog.dismiss();
	          }
	      }.start();
      // Also set at once on the calling thread, so an onPause during the two-second wait already
      // finishes the activity.
      changedPanel = true;
	}
}
