package it.torino.bike;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torino.bike.engine.PositionManager;
import it.torino.bike.engine.Preferences;
import it.torino.bike.engine.StationManager;
import it.torino.bike.util.Log;

import java.util.HashMap;
import java.util.Vector;

/**
 * Activity to implement the route details
 * 
 */
public class RouteDetailPanel extends Activity {

	/**
	 * Tag for every log line of this activity.
	 */
	public static final String LABEL = RouteDetailPanel.class.getSimpleName();
		
	//Activity status
	private boolean changedPanel = false;
	
	/**
	 * Both fields are read once from StationManager in onCreate and are not refreshed for the life
	 * of this instance.
	 */
	private volatile String summary = null;
	private volatile String[] instructions = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(LABEL, "+1) onCreate() \t" + hashCode());
		super.onCreate(savedInstanceState);
		
		final StationManager stationManager = StationManager.getInstance(RouteDetailPanel.this);
		summary = stationManager.getCurrentRouteSummary();
		instructions = stationManager.getCurrentRouteInstructions();

		setContentView(R.layout.route_detail);
		configUiControls();
		updateRouteDetails(summary);
	}

	@Override
	protected void onStart() {
		Log.v(LABEL, "+2) onStart()  \t" + hashCode());
		// Paired with removeReference in onStop, so PositionManager is referenced only while this
		// activity is started.
		PositionManager.getInstance(RouteDetailPanel.this).addReference();
		super.onStart();
		
		// EXIT Requested
		if (Preferences.getInstance(RouteDetailPanel.this).containsKey("EXIT")) {
			finish();
		}

	}

	@Override
	protected void onStop() {
		Log.v(LABEL, "-2) onStop()   \t" + hashCode());
		PositionManager.getInstance(RouteDetailPanel.this).removeReference();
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

		// Set only by onBackPressed, so leaving for the route panel finishes this one instead of
		// keeping it on the back stack.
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
		Log.d(LABEL, "going back to route...");
		// The default back behaviour is replaced: the route panel is started explicitly and
		// onPause then finishes this activity.
		startActivity(new Intent("it.torino.bike.ACTION_SHOW_STATION_ROUTE"));
		changedPanel = true;
	}

    private void updateRouteDetails(String summary) {
    	
		final String[] itemKeys = {"route_instruction"};
		
		final TextView summaryField = (TextView)findViewById(R.id.routeSummary);
		summaryField.setText(summary);
    	
    	Vector<HashMap<String, String>> list = new Vector<HashMap<String,String>>();
    	for(int i = 0; i<instructions.length;i++) {
			HashMap<String, String> itemData=new HashMap<String, String>();
			itemData.put(itemKeys[0], instructions[i]);
			list.add(itemData);

			TextView tv = new TextView(this);
			tv.setText(instructions[i]);
		    tv.setTextColor(getResources().getColor(R.color.textColor));
		    tv.setTextSize(18f);
		    tv.setLayoutParams(new ViewGroup.LayoutParams(
		            ViewGroup.LayoutParams.MATCH_PARENT,
		            ViewGroup.LayoutParams.WRAP_CONTENT));
            // The first test wins, so a single instruction gets only the top border.
            if(i==0) {
            	tv.setBackgroundResource(R.drawable.round_border_top);
            }
            else if(i==instructions.length-1) {
                tv.setBackgroundResource(R.drawable.round_border_bottom);
            } 
            else {
                tv.setBackgroundResource(R.drawable.round_border);
            }
			
		    LinearLayout ll = (LinearLayout)findViewById(R.id.routeInstructionList);
		    // Inserting at index i keeps instructions in array order ahead of any views already in
		    // the layout.
		    ll.addView(tv, i);
    	}
	}
    
	/**
	 * Configure the UI Controls
	 */
	private void  configUiControls() {
		
		final Button backButton = (Button)findViewById(R.id.route_detail_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
}
