/*
 * Lists the user's trips and opens a detail panel for the tapped trip. onCreate sends the request
 * through LoginManager, registers messageReceiver for this panel's own broadcast action and starts
 * a thread that polls Preferences for tourListResult behind a wait dialog. The thread sends
 * exactly one message: timeout, no data, or list ready. The receiver then builds the list with
 * createList or shows an error dialog. changedPanel is set whenever another panel starts, and it
 * makes onPause finish this one.
 */
package it.torino.bike;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import it.torino.bike.engine.LoginManager;
import it.torino.bike.engine.PositionManager;
import it.torino.bike.engine.Preferences;
import it.torino.bike.objects.Tour;
import it.torino.bike.ui.DialogManager;
import it.torino.bike.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class TourListPanel extends ListActivity 
{
	public static final String LABEL = TourListPanel.class.getSimpleName();
	private Context context = this;
	private boolean changedPanel = false;
	private AdapterView.OnItemClickListener itemClickListener = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.v(LABEL, "+1) onCreate() \t"+hashCode());
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tour_list);
		getTourList();
	
		// Declared final so the polling thread can read it.
		final Preferences preferences = Preferences.getInstance(context);
		
		
		// The action is specific to this panel, so broadcasts sent under other panels' actions do
		// not reach this receiver. It is unregistered in onDestroy.
		registerReceiver(messageReceiver, new IntentFilter("it.torino.bike.MESSAGES_TOUR_LIST_PANEL"));
		
		final ProgressDialog progressDialog = ProgressDialog.show(context, "", getString(R.string.wait),  true, false);
		new Thread() 
		{
            public void run() 
            {
            	// 40 checks at 500 ms each give a timeout of about 20 seconds.
            	int halfsecs = 40;
                while (preferences.get("tourListResult")==null) 
                {
                   try 
                   {
                       sleep(500);
                   } 
                   catch (Exception e) 
                   {
                	   Log.e(LABEL, e.getMessage());
                   }
                   halfsecs--;
                   if(halfsecs==0)
                   {
                	   // The timeout message is sent here directly, and halfsecs is left at 0 so
                	   // the guard below sends nothing more.
                	   Log.e(LABEL, "Time out");
                	   Intent i = new Intent("it.torino.bike.MESSAGES_TOUR_LIST_PANEL");
                       i.putExtra("it.torino.bike.MESSAGE_TOUR_TIMEOUT", "");
                       context.sendBroadcast(i);
                	   break;
                   }
                }
                progressDialog.dismiss();
                Intent i = new Intent("it.torino.bike.MESSAGES_TOUR_LIST_PANEL");
                if(preferences.get("tourListResult")!=null)
                {
                	Log.d(LABEL, "onCreate: " + preferences.get("tourListResult"));
                	// An empty result string counts as no data. Any other text is passed on as
                	// list data for createList.
                	if(preferences.get("tourListResult").equalsIgnoreCase(""))
                	{
                		i.putExtra("it.torino.bike.MESSAGE_TOUR_NO_DATA", "");
                        
                	}
                	else
                	{
                		i.putExtra("it.torino.bike.MESSAGE_TOUR_LIST", "");
                	}
                }
                else
                {
                	i.putExtra("it.torino.bike.MESSAGE_TOUR_NO_DATA", "");
                }
                if (halfsecs > 0) // else the timeout was told
                	context.sendBroadcast(i);
            }
        }.start();
	}
	
	
	/**
	 * Parses tourListResult into rows. Records are split on "|" and fields on "§", and each record
	 * needs at least 7 fields. A result with a single record and no "§", such as "ERR", is treated
	 * as an error reply: it is only logged, and no adapter or click listener is set. Two records
	 * give two rows at positions 0 and 1.
	 */
	private void createList(Preferences preferences)
	{
		ListView listView = (ListView) findViewById(android.R.id.list);
		String itemKeys[] = {"itemStationName", "itemDateTime", "itemStationNameRet", "itemDateTimeRet"};
		int layoutIDs[] ={R.id.itemTourStation, R.id.itemTourDateTime, R.id.itemTourStationRet, R.id.itemTourDateTimeRet};
		Vector<HashMap<String, String>> list = new Vector<HashMap<String, String>>();
		// Holds the raw records in row order, so a click position indexes its record.
		final ArrayList<String> tourArrayList = new ArrayList<String>();
		String tours_string = preferences.get("tourListResult");
		Log.d(LABEL, "Tours" + tours_string);
		final String[] tours_array = tours_string.split("\\|");
		if (tours_array.length > 1 || tours_string.contains("§")) 
		{
			int s;
			for (s = 0; s < tours_array.length; s++) 
			{
				Tour tour = new Tour();
				String[] tours_data = tours_array[s].split("§");
				tourArrayList.add(tours_array[s]);
			
				int counter = 0;
				tour.counter = s;
				tour.Id_Trip = tours_data[counter];
				counter++;
				tour.dataPrelievo = tours_data[counter];
				counter++;
				tour.dataRiconsegna = tours_data[counter];
				counter++;
				tour.StazPrelievo = tours_data[counter];
				counter++;
				tour.StazRiconsegna = tours_data[counter];
				counter++;
				tour.minViaggio = tours_data[counter];
				counter++;
				tour.costo = tours_data[counter];	
				
				Log.d(LABEL, "Tour " + tours_data[0] + ":" + tours_data[1] + "=" + tours_data[3]);
				HashMap<String, String> map = new HashMap<String, String>();
				// Rows show pickup station and date and return station and date. Id, minutes and
				// cost are shown only in the detail panel.
				map.put(itemKeys[0], tour.StazPrelievo);
				map.put(itemKeys[1], tour.dataPrelievo);
				map.put(itemKeys[2], tour.StazRiconsegna);
				map.put(itemKeys[3], tour.dataRiconsegna);
				list.add(map);
			}
			// itemKeys and layoutIDs are parallel arrays, matched by index.
			SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.tour_list_row, itemKeys, layoutIDs);
			setListAdapter(adapter);		
			// manage item click
			itemClickListener = new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					Log.v(LABEL, "item # " + position);
					Log.v(LABEL, "item : " + tourArrayList.get(position));
	
					Intent intent = new Intent("it.torino.bike.ACTION_SHOW_TOUR_DETAILS");
					// The full raw record goes under tour_id, and TourDetailPanel splits it on "§"
					// again.
					intent.putExtra("tour_id", tourArrayList.get(position));
					startActivity(intent);
					changedPanel = true;
				}    	
			};
			listView.setOnItemClickListener(itemClickListener);
		}
		else
		{
			Log.e(LABEL, "Return from WS error");
		}
	}
	
	/**
	 * Chooses the case by the extra key present. The values are empty and are never read.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver(){

	  @Override
	  public void onReceive(Context context, Intent intent) 
	  {
		  Bundle bundle = intent.getExtras();
		  
		  if(bundle.containsKey("it.torino.bike.MESSAGE_TOUR_LIST"))
		  {
			  // update UI components
			  createList(Preferences.getInstance(context));
		  } 
		  else if(bundle.containsKey("it.torino.bike.MESSAGE_TOUR_TIMEOUT"))
		  {
			  DialogManager.createDialog(context, getString(R.string.error), getString(R.string.network_error_time_out), new DialogInterface.OnClickListener() 
		      {
		    	  public void onClick(DialogInterface dialog, int id) 
		    	  {}
		      });
		  } 
		  else if(bundle.containsKey("it.torino.bike.MESSAGE_TOUR_NO_DATA"))
		  {
			  DialogManager.createDialog(context, getString(R.string.error), getString(R.string.tour_no_data), new DialogInterface.OnClickListener() 
		      {
		    	  public void onClick(DialogInterface dialog, int id) 
		    	  {}
		      });
		  }
		  else 
		  {
			  Log.e(LABEL, "Broadcast recevire message unknow: " + bundle);
		  }
	  }
	};	
	
	
	private void getTourList()
	{
		Preferences preferences = Preferences.getInstance(context);
		
		// Request fields are vendor user name, vendor password, vendor id and app user name. The
		// user's password travels as a separate argument, not inside this string.
		String plainTextRequest = preferences.getVendorUserName() + "|" + preferences.getVendorPassword() + "|" + preferences.getVendorID() + "|" + preferences.getUsername();
		LoginManager loginManager = LoginManager.getInstance(preferences);
		loginManager.getTourList(context, preferences.getPassword(), plainTextRequest);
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
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(messageReceiver);
	}
	
	@Override
	public void onBackPressed() 
	{
		Log.d(LABEL, "going back to intro...");
		Intent intent = new Intent("it.torino.bike.ACTION_SHOW_MAIN_MENU");
		// Back opens the main menu instead of the previous activity, and onPause then finishes
		// this panel.
		startActivity(intent);
		changedPanel = true;
	}
}
