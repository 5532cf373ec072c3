/*
 * Shows the subscription plans for the current city as a list and opens a detail panel for the
 * tapped plan. onCreate sends the request through LoginManager, registers messageReceiver and
 * starts a background thread that polls Preferences for subscriptionListResult while a wait dialog
 * is up. That thread reports the outcome as a "COMMANDS" broadcast, and the extra key it carries
 * names the case. The receiver then builds the list with createList or shows a dialog. The
 * changedPanel flag is set whenever another panel is started, and it makes onPause finish this
 * activity.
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
import it.torino.bike.objects.Subscription;
import it.torino.bike.ui.DialogManager;
import it.torino.bike.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class SubscriptionListPanel extends ListActivity 
{
	public static final String LABEL = SubscriptionListPanel.class.getSimpleName();
	private Context context = this;
	/**
	 * Set to true once this panel starts another one, so onPause finishes this activity instead of
	 * leaving it behind.
	 */
	private boolean changedPanel = false;
	private AdapterView.OnItemClickListener itemClickListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.v(LABEL, "+1) onCreate() \t"+hashCode());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.subscription_list);
		// The thread below polls a Preferences key instead of waiting on a callback, so if a value
		// is already present the wait ends on the first check.
		getSubscriptionsList();
		
		// Registered before the thread starts so that the thread's broadcast can reach the
		// receiver. The matching unregister is in onDestroy.
		registerReceiver(messageReceiver, new IntentFilter("COMMANDS"));
		
		final ProgressDialog progressDialog = ProgressDialog.show(context, "", getString(R.string.wait),  true, false);
		new Thread() 
		{
            public void run() 
            {
            	Preferences preferences = Preferences.getInstance(context);
            	// 20 checks at 500 ms each give a timeout of about 10 seconds.
            	int halfsecs = 20;
                while (preferences.get("subscriptionListResult")==null) 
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
                   // On timeout a <Timeout> broadcast is sent and the loop ends. The key is still
                   // null at that point, so the block below sends nothing more.
                   if(halfsecs==0)
                   {
                	   Log.e(LABEL, "Time out");
                	   Intent i = new Intent("COMMANDS");
                       i.putExtra("<Timeout>", "");
                       context.sendBroadcast(i);
                	   break;
                   }
                }
                progressDialog.dismiss();
                if(preferences.get("subscriptionListResult")!=null)
                {
                	// A literal NO_SUBSCRIPTIONS answer, in any letter case, gets its own message.
                	// Any other value is treated as list text and reaches createList through the
                	// <Commands> message.
                	if(preferences.get("subscriptionListResult").equalsIgnoreCase("NO_SUBSCRIPTIONS"))
                	{
                		Intent i = new Intent("COMMANDS");
                        i.putExtra("NO_SUBSCRIPTIONS", "");
                        context.sendBroadcast(i);
                	}
                	else
                	{
                		Intent i = new Intent("COMMANDS");
	                    i.putExtra("<Commands>", "");
	                    context.sendBroadcast(i);
                	}
                }
            }
        }.start();
	}
	
	
	
	/**
	 * Parses subscriptionListResult into rows and wires item clicks. Records are separated by "|"
	 * and the fields inside a record by "§". Each record needs at least 11 fields in the fixed
	 * order read below, or the indexing throws ArrayIndexOutOfBoundsException. For example, a
	 * result holding two records gives two rows at positions 0 and 1.
	 */
	private void createList(Preferences preferences)
	{
		Log.d(LABEL, "createList");
		ListView listView = (ListView) findViewById(android.R.id.list);
		String itemKeys[] = {"itemSubscriptionName", "itemSubscriptionDescr", "itemSubscriptionCost"};
		int layoutIDs[] = {R.id.itemSubscriptionName, R.id.itemSubscriptionDescr, R.id.itemSubscriptionCost};
		Vector<HashMap<String, String>> list = new Vector<HashMap<String, String>>();
		
		
		
		// Holds each raw record at the same index as its row, so the click position maps straight
		// back to its record.
		final ArrayList<String> subscriptionsArrayList = new ArrayList<String>();
		int s;
		final String[] subscriptions_array = preferences.get("subscriptionListResult").split("\\|");
		if(subscriptions_array.length==0)
		{
			Log.e(LABEL, "subscriptions_array empty!!!");
		}
		for(s=0;s<subscriptions_array.length;s++)
		{
			Subscription subscription = new Subscription();
			String [] subscriptions_data = subscriptions_array[s].split("§");
			subscriptionsArrayList.add(subscriptions_array[s]);
			int counter = 0;
			subscription.counter = s;
			subscription.IdSubscr = subscriptions_data[counter];
			counter++;
			subscription.TitleSusbcr = subscriptions_data[counter];
			counter++;
			subscription.Descr = subscriptions_data[counter];
			counter++;
			subscription.Total_Cost = subscriptions_data[counter];
			counter++;
			subscription.IncludedCredit = subscriptions_data[counter];
			counter++;
			subscription.isMunicipal = subscriptions_data[counter];
			counter++;
			subscription.AggregationName = subscriptions_data[counter];
			counter++;
			subscription.PayPalClientID = subscriptions_data[counter];
			counter++;
			subscription.PayPalReceiverEmail = subscriptions_data[counter];
			counter++;
			subscription.BT_CSEkey = subscriptions_data[counter];
			counter++;
			subscription.BT_PublicKey = subscriptions_data[counter];
			
			Log.d(LABEL, "Subscription " + subscriptions_array[s]);
			Log.d(LABEL, "Subscription " + subscriptions_data[0] + ":" + subscriptions_data[1] + "=" + subscriptions_data[3]);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(itemKeys[0], subscription.TitleSusbcr);
			map.put(itemKeys[1], subscription.Descr);
			// Only title, description and cost are shown, with "€" appended to the cost. The other
			// parsed fields stay in the local Subscription and are dropped after this iteration.
			map.put(itemKeys[2], subscription.Total_Cost + "€");
			list.add(map);	
		}
		// itemKeys and layoutIDs are parallel arrays: the value under each key is put into the
		// view whose id sits at the same index.
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.subscription_list_row, itemKeys, layoutIDs);
		setListAdapter(adapter);
		// manage item click
		itemClickListener = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				Log.v(LABEL, "item # " + position);
				Log.v(LABEL, "item : " + subscriptionsArrayList.get(position));

				Intent intent = new Intent("it.torino.bike.ACTION_SHOW_SUBSCRIPTION_DETAILS");
				
				// The whole raw record, with all its "§"-separated fields, goes under this key,
				// not only the id.
				intent.putExtra("subcription_id", subscriptionsArrayList.get(position));
				
				startActivity(intent);
				changedPanel = true;
			}    	
		};
		listView.setOnItemClickListener(itemClickListener);
	}
	

	/**
	 * Chooses the case by which extra key the COMMANDS broadcast carries. The extra's value is
	 * always empty and is never read.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver(){

	  @Override
	  public void onReceive(Context context, Intent intent) 
	  {
		  Bundle bundle = intent.getExtras();
		  
		  if(bundle.containsKey("<Commands>"))
		  {
			  // update UI components
			  createList(Preferences.getInstance(context));
		  } 
		  else if(bundle.containsKey("NO_SUBSCRIPTIONS"))
		  {
			  DialogManager.createDialog(context, getString(R.string.warning), getString(R.string.no_subscriptions), new DialogInterface.OnClickListener() 
		      {
		    	  // The button handler is empty, so pressing it triggers no further action from
		    	  // this panel.
		    	  public void onClick(DialogInterface dialog, int id) 
		    	  {}
		      });
		  }
		  else if(bundle.containsKey("<Timeout>"))
		  {
			  DialogManager.createDialog(context, getString(R.string.error), getString(R.string.network_error_time_out), new DialogInterface.OnClickListener() 
		      {
		    	  public void onClick(DialogInterface dialog, int id) 
		    	  {}
		      });
		  } 
		  else 
		  {
			  Log.e(LABEL, "Broadcast receivre message unknow");
		  }
	  }
	};	
	
	
	private void getSubscriptionsList()
	{
		Preferences preferences = Preferences.getInstance(context);
		
		// Pipe-delimited request made of vendor user name, vendor password, app user name,
		// CITY_ID, vendor id and the fixed "ITA" field, in that order.
		String plainTextRequest = preferences.getVendorUserName() + "|" + preferences.getVendorPassword() + "|" + preferences.getUsername() + "|" + preferences.get("CITY_ID") + "|" + preferences.getVendorID() + "|ITA";
		LoginManager loginManager = LoginManager.getInstance(preferences);
		loginManager.getSubscriptionsList(context, plainTextRequest);
	}
	
	@Override
	protected void onStart() 
	{
		Log.v(LABEL, "+2) onStart()  \t"+hashCode());
		// Paired with removeReference in onStop, so each start of this panel is matched by one
		// stop.
		PositionManager.getInstance(this).addReference();
		super.onStart();
		
		// An EXIT key in Preferences closes the panel as soon as it starts again.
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
		Log.d(LABEL, "going back to login...");
		Intent intent = new Intent("it.torino.bike.ACTION_SHOW_INTRO_LOGIN");
		startActivity(intent);
		// Back opens the intro login panel instead of returning to the previous activity, and
		// onPause then finishes this panel.
		changedPanel = true;
	}
}
