/*
 * Shows one trip whose fields arrive as a single "§"-separated record under the tour_id extra,
 * which is the form TourListPanel sends on a click. onCreate splits that record into a Tour and
 * fills the text views. Back returns to the tour list after a short wait dialog, and changedPanel
 * makes onPause finish this panel once another one has started.
 */
package it.torino.bike;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import it.torino.bike.engine.PositionManager;
import it.torino.bike.engine.Preferences;
import it.torino.bike.objects.Tour;
import it.torino.bike.util.Log;

public class TourDetailPanel extends Activity 
{
	public static final String LABEL = TourDetailPanel.class.getSimpleName();
	private ProgressDialog progressDialog;
	private Context context = this;
	private boolean changedPanel = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.v(LABEL, "+1) onCreate() \t"+hashCode());
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tour_detail);
		
		Bundle bundle = getIntent().getExtras();
		String tour_id = bundle.getString("tour_id");
		// The record needs at least 7 fields in the order read below, and fewer throws
		// ArrayIndexOutOfBoundsException.
		String tours[] = tour_id.split("§");
		int t;
		// Only logs each field.
		for(t=0;t<tours.length;t++)
		{
			Log.d(LABEL, "#"+tours[t]);
		}
		Tour tour = new Tour();
		int counter = 0;
		tour.Id_Trip = tours[counter];
		counter++;
		tour.dataPrelievo = tours[counter];
		counter++;
		tour.dataRiconsegna = tours[counter];
		counter++;
		tour.StazPrelievo = tours[counter];
		counter++;
		tour.StazRiconsegna = tours[counter];
		counter++;
		tour.minViaggio = tours[counter];
		counter++;
		tour.costo = tours[counter];
		
		((TextView)findViewById(R.id.pickup_station)).setText(tour.StazPrelievo);
		((TextView)findViewById(R.id.return_staton)).setText(tour.StazRiconsegna);
		((TextView)findViewById(R.id.pickup_date)).setText(tour.dataPrelievo);
		((TextView)findViewById(R.id.return_date)).setText(tour.dataRiconsegna);
		((TextView)findViewById(R.id.time_value)).setText(tour.minViaggio + " " + getString(R.string.minutes));
		((TextView)findViewById(R.id.cash_value)).setText(tour.costo + " " + getString(R.string.currency));
		
		
		configUiControls();
	}
	
	private void configUiControls()
	{
	}
	
	@Override
	protected void onStart() 
	{
		Log.v(LABEL, "+2) onStart()  \t"+hashCode());
		// Paired with removeReference in onStop.
		PositionManager.getInstance(this).addReference();
		super.onStart();
		
		// An EXIT key in Preferences closes the panel as soon as it starts.
		if(Preferences.getInstance(context).containsKey("EXIT"))
		{
			finish();
		}
	}

	@Override
	protected void onStop() 
	{
		Log.v(LABEL, "-2) onStop()   \t"+hashCode());
		PositionManager.getInstance(this).removeReference();
		super.onStop();
	}
	
	@Override
	protected void onResume() 
	{
	    Log.v(LABEL, "+3) onResume() \t"+hashCode());
	    super.onResume();
	}

	@Override
	protected void onPause() 
	{
	    Log.v(LABEL, "-3) onPause()  \t"+hashCode());
	    super.onPause();
	    
	    if(changedPanel)
	    {
	    	finish();
	    }
	}

	@Override
	protected void onDestroy() 
	{
		Log.v(LABEL, "-1) onDestroy()\t"+hashCode());
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() 
	{
		Log.d(LABEL, "going back ...");
		Intent intent = new Intent("it.torino.bike.ACTION_SHOW_TOUR_LIST");
		startActivityWithProgressBar(intent);
		changedPanel = true;
	}
	
	/**
	 * Shows a wait dialog, then a background thread pauses one second, starts the target and
	 * dismisses the dialog. If sleep or startActivity throws, the error is logged and the dialog
	 * is still dismissed.
	 */
	private void startActivityWithProgressBar(final Intent targetIntent)
	{
		progressDialog = ProgressDialog.show(context, "", getString(R.string.wait),  true, false);
		
		new Thread() 
		{
            public void run() 
            {
            	try 
                {
                    sleep(1000);
                    startActivity(targetIntent);
                    changedPanel = true;
                } 
                catch (Exception e) 
                {
                	Log.e(LABEL, e.getMessage());
                }
                progressDialog.dismiss();
            }
        }.start();
	}
}
