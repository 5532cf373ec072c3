/*
 * Shows the current station's slots as a grid of 34 numbered cells and turns a tap on a slot into
 * an unlock or a lock request. configUiControls loads the station from StationManager and binds
 * ImageAdapter, which draws each cell from one character of station.pattern and from whether the
 * user has bikes in charge. An unlock opens the login screen with the station id and 1-based bike
 * number. A lock polls Preferences on a worker thread, and its result returns as a
 * MESSAGES_UNLOCKPANEL broadcast to messageReceiver, whose dialog for an accepted command starts
 * lockPolling.
 */
package it.torino.bike;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.torino.bike.engine.LoginManager;
import it.torino.bike.engine.PositionManager;
import it.torino.bike.engine.Preferences;
import it.torino.bike.engine.StationManager;
import it.torino.bike.objects.Station;
import it.torino.bike.ui.DialogManager;
import it.torino.bike.util.Log;

public class StationUnlockPanel extends Activity {

    public static final String LABEL = StationUnlockPanel.class.getSimpleName();
    /**
     * Set once this panel has launched another one, so that onPause then finishes the activity
     * instead of leaving it on the back stack.
     */
    private boolean changedPanel = false;
    /**
     * Shared by sendLockRequest and lockPolling; each replaces it with a new dialog that its own
     * worker thread dismisses when the wait ends.
     */
    private ProgressDialog progressDialog;
    /**
     * Loaded in configUiControls; its pattern drives both the grid images and the click handling,
     * one character per slot.
     */
    private Station station;
    private StationManager stationManager;
    private Context context = this;
    /**
     * Raised by the sendLockRequest thread when polling runs out, and reset right after the
     * timeout broadcast is sent so the next request starts clear.
     */
    protected boolean timeout = false;
    /**
     * Holds LOCK_BIKE_OK only after a confirmed lock reply; it is reset to empty at the start of
     * each sendLockRequest worker.
     */
    String lockBikeResult = "";
    /**
     * Seconds spent in lockPolling; the worker also sets it to MAX_ATTEMPT_TIME to end the outer
     * retry loop early on success or failure.
     */
    int waitCounter = 0;
    /**
     * Snapshot of the bikes-in-charge preference taken when lockPolling starts, written back to
     * Preferences on timeout or exception.
     */
    private int bikesInCharge = -1;
    /**
     * Server reply codes read from Preferences; any other value, including the empty string
     * written before a request, means no reply has come yet.
     */
    private static final String LOCK_BIKE_FAIL = "-1";
    private static final String LOCK_BIKE_OK = "1";
    // Expressed in sec.
    private static final int MAX_ATTEMPT_TIME = 30;

    /**
     * Dispatches on which extra key the broadcast carries, checked in a fixed order. Every branch
     * only shows a dialog, except a lock result of LOCK_BIKE_OK, whose dialog button starts
     * lockPolling.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras.containsKey("it.torino.bike.ACTION_LOCK_BIKE_ERROR")) {
                Log.d(LABEL, "Lock Error");
                DialogManager.createDialog(context, getString(R.string.lock_bike_message),
                        getString(R.string.lock_bike_fail), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
            } else if (extras.containsKey("it.torino.bike.ACTION_LOCK_BIKE_OK")) {
                Log.d(LABEL, "Lock OK");
                DialogManager.createDialog(context, getString(R.string.lock_bike_message),
                        getString(R.string.lock_bike_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
            } else if (extras.containsKey("it.torino.bike.MESSAGE_UNLOCK_DATA_ERROR")) {
                DialogManager.createDialog(context, getString(R.string.error),
                        getString(R.string.error), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
            } else if (extras.containsKey("it.torino.bike.MESSAGE_UNLOCK_TIMEOUT")) {
                DialogManager.createDialog(context, getString(R.string.error),
                        getString(R.string.network_error_time_out), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
            } else if (extras.containsKey("it.torino.bike.ACTION_LOCK_BIKE_RESULT")) {
                // The value is concatenated to a String so any type compares by its text; a null
                // value becomes the text null and falls into the failure branch.
                String LockResult = "" + extras.get("it.torino.bike.ACTION_LOCK_BIKE_RESULT");
                Log.d(LABEL, "LockResult:'" + LockResult + "'");
                if (LockResult.equalsIgnoreCase(LOCK_BIKE_OK)) {
                    DialogManager.createDialog(context, getString(R.string.lock_bike_message),
                            getString(R.string.lock_bike_command_ok_start_polling),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Log.d(LABEL, "Polling...");
                                    // Polling starts only when the user taps this dialog, so the
                                    // wait for the bike count to drop is measured from that tap.
                                    lockPolling();
                                }
                            });
                } else {
                    Log.d(LABEL, "Lock Error2");

                    DialogManager.createDialog(context, getString(R.string.lock_bike_message),
                            getString(R.string.lock_bike_fail), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });
                }
            } else {
                Log.e(LABEL, "Broadcast receivere message unknow: " + extras);
            }
        }
    };

    /** VERY SIMPLE CONFIGURATION ADAPTER */
    public class ImageAdapter extends BaseAdapter {

        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            // Reports the full 34-entry iconIds array, so the grid always has 34 cells; cells past
            // the station's pattern are hidden by getView rather than left out.
            Log.d(LABEL, "Icon len: " + iconIds.length);
            return iconIds.length;
        }

        @Override
        public Object getItem(int position) {
            // Cells carry no backing object; everything a cell needs comes from its position and
            // iconIds.
            Log.d(LABEL, "Get Item1: " + position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            Log.d(LABEL, "Get Item2: " + position);
            return 0;
        }

        /**
         * Sets the proper image according to the station status
         * 
         * @param iconIds
         * @return
         */
        private Integer[] setProperImage(Integer[] iconIds) {
            Preferences prefs = Preferences.getInstance(mContext);
            int i = 0;
            // With bikes in charge at a mechanical-lock station the icons swap: BIKE_UNAVAILABLE
            // slots get menu_bike_gree and BIKE_AVAILABLE slots menu_bike_grey, matching the click
            // handler, which sends a lock request only for BIKE_UNAVAILABLE.
            if (prefs.getBikesInCharge() > 0 && prefs.hasMechanicLockStations()) {
                for (i = 0; i < station.pattern.length(); i++) {
                    if (station.pattern.charAt(i) == Station.BIKE_UNAVAILABLE) {
                        // Each write is guarded because a pattern longer than the 34-entry array
                        // would throw; the out-of-range index is logged and skipped.
                        try {
                            iconIds[i] = R.drawable.menu_bike_gree;
                        } catch (Exception e) {
                            Log.d(LABEL, "Index " + i);
                        }
                    } else if (station.pattern.charAt(i) == Station.BIKE_AVAILABLE) {
                        try {
                            iconIds[i] = R.drawable.menu_bike_grey;
                        } catch (Exception e) {
                            Log.d(LABEL, "Index " + i);
                        }
                    } else {
                        try {
                            iconIds[i] = 0;
                        } catch (Exception e) {
                            Log.d(LABEL, "Index " + i);
                        }
                    }
                }
            } else if (station != null && station.pattern != null) {
                for (i = 0; i < station.pattern.length(); i++) {
                    if (station.pattern.charAt(i) == Station.BIKE_AVAILABLE) {
                        try {
                            iconIds[i] = R.drawable.menu_bike_gree;
                        } catch (Exception e) {
                            Log.d(LABEL, "Index " + i);
                        }
                    } else if (station.pattern.charAt(i) == Station.BIKE_UNAVAILABLE) {
                        try {
                            iconIds[i] = R.drawable.menu_bike_grey;
                        } catch (Exception e) {
                            Log.d(LABEL, "Index " + i);
                        }
                    } else {
                        try {
                            iconIds[i] = 0;
                        } catch (Exception e) {
                            Log.d(LABEL, "Index " + i);
                        }
                    }
                }
            }
            // Blanks every cell after the last slot, so a station with 20 slots shows cells 1 to
            // 20 and hides 21 to 34; this also clears icons left over from a longer pattern.
            for (i = station.pattern.length(); i < 34; i++) {
                iconIds[i] = 0;
            }

            return iconIds;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Builds a fresh cell on every call without reusing convertView; the ImageView created
            // here is replaced by the one found in the inflated layout.
            ImageView imageView = new ImageView(mContext);
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View gridView = inflater.inflate(R.layout.unlock_single_grid_item, parent,
                    false);
            TextView textView = (TextView) gridView.findViewById(R.id.unlock_incon_text);
            // Labels are 1-based, matching the bike_number sent in unlock and lock requests.
            textView.setText("" + (pos + 1));
            imageView = (ImageView) gridView.findViewById(R.id.unlock_icon_image);
            // The whole array is recomputed for each cell, so a change in station.pattern or in
            // the bikes-in-charge preference shows up as cells are redrawn.
            iconIds = setProperImage(iconIds);
            imageView.setImageResource(iconIds[pos]);
            // An icon id of 0 marks a cell with no slot: image and number are hidden but the cell
            // keeps its place in the grid, so the following numbers do not shift.
            if (iconIds[pos] == 0) {
                imageView.setVisibility(View.INVISIBLE);
                textView.setVisibility(View.INVISIBLE);
                imageView.setEnabled(false);
            }

            gridView.setPadding(8, 8, 8, 8);
            return gridView;
        }// close getView
    }// close ImageAdapter

    /** Images of the stations grid. */
    private Integer[] iconIds = {
            R.drawable.menu_bike_grey, R.drawable.menu_bike_grey, R.drawable.menu_bike_grey,
            R.drawable.menu_bike_grey, R.drawable.menu_bike_grey, R.drawable.menu_bike_grey,
            R.drawable.menu_bike_grey, R.drawable.menu_bike_grey, R.drawable.menu_bike_grey,
            R.drawable.menu_bike_grey, R.drawable.menu_bike_grey, R.drawable.menu_bike_grey,
            R.drawable.menu_bike_grey, R.drawable.menu_bike_grey, R.drawable.menu_bike_grey,
            R.drawable.menu_bike_grey, R.drawable.menu_bike_grey, R.drawable.menu_bike_grey,
            R.drawable.menu_bike_grey, R.drawable.menu_bike_grey, R.drawable.menu_bike_grey,
            R.drawable.menu_bike_grey, R.drawable.menu_bike_grey, R.drawable.menu_bike_grey,
            R.drawable.menu_bike_grey, R.drawable.menu_bike_grey, R.drawable.menu_bike_grey,
            R.drawable.menu_bike_grey, R.drawable.menu_bike_grey, R.drawable.menu_bike_grey,
            R.drawable.menu_bike_grey, R.drawable.menu_bike_grey, R.drawable.menu_bike_grey,
            R.drawable.menu_bike_grey
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(LABEL, "+1) onCreate() \t" + hashCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unlock);
        // configUiControls may finish the activity when no station is found; the receiver is still
        // registered after that, which keeps the unregister call in onDestroy balanced.
        configUiControls();
        // Manage intent filters.
        registerReceiver(messageReceiver, new IntentFilter("it.torino.bike.MESSAGES_UNLOCKPANEL"));
    }

    @Override
    protected void onStart() {
        Log.v(LABEL, "+2) onStart()  \t" + hashCode());
        // Each onStart adds a PositionManager reference and the matching onStop removes it, so the
        // count follows whether this panel is visible.
        PositionManager.getInstance(this).addReference();
        super.onStart();
        // An EXIT key in Preferences closes this panel whenever it starts.
        if (Preferences.getInstance(context).containsKey("EXIT")) {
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
        // Set by onBackPressed, so the panel is finished once the station details screen has
        // covered it.
        if (changedPanel) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Log.v(LABEL, "-1) onDestroy()\t" + hashCode());
        super.onDestroy();
        unregisterReceiver(messageReceiver);
    }

    /**
     * Clicked on back device button
     */
    @Override
    public void onBackPressed() {
        Log.d(LABEL, "going back to station details...");
        // Back opens the details of this same station instead of just popping the stack, then
        // marks the panel to be finished in onPause.
        Intent intent = new Intent("it.torino.bike.ACTION_SHOW_STATION_DETAILS");
        intent.putExtra("station_id", station.id);
        startActivity(intent);
        changedPanel = true;
    }

    /**
     * Runs after the server accepted a lock command and treats the bikes-in-charge preference
     * reaching 0 as the bike being locked. The wait is counted in one-second sleeps in
     * waitCounter; the inner check lets it reach 31 before giving up, and the saved count is then
     * restored and an error broadcast.
     */
    private void lockPolling() {
        final Preferences prefs = Preferences.getInstance(context);
        final LoginManager loginManager = LoginManager.getInstance(prefs);
        bikesInCharge = prefs.getBikesInCharge();
        waitCounter = 0;
        Log.d(LABEL, "lockPolling");
        progressDialog = ProgressDialog.show(context, "", getString(R.string.wait), true, false);
        new Thread() {
            public void run() {
                while (waitCounter < MAX_ATTEMPT_TIME) {
                    try {
                        // The current place is reset to NO_PLACE here, whereas sendLockRequest set
                        // it to the chosen slot before its own challenge.
                        StationManager.getInstance(context).setCurrentPlace(StationManager.NO_PLACE);
                        loginManager.startChallenge_getUserData_lock_unlock(context);
                        // Waits response from server
                        while (prefs.getBikesInCharge() > 0) {
                            if (waitCounter > MAX_ATTEMPT_TIME) {
                                Log.d(LABEL, "lockPolling Time out");
                                prefs.setBikesInCharge(bikesInCharge);
                                break;
                            } else {
                                waitCounter++;
                                sleep(1000);
                            }
                        }

                        Log.d(LABEL, "[lockPolling]:Counter:" + waitCounter);
                        // A count of 0 means success: waitCounter is forced to MAX_ATTEMPT_TIME so
                        // the outer loop ends, and ACTION_LOCK_BIKE_OK is broadcast to
                        // messageReceiver.
                        if (prefs.getBikesInCharge() == 0) {
                            waitCounter = MAX_ATTEMPT_TIME;
                            progressDialog.dismiss();
                            Log.d(LABEL, "ACTION_LOCK_OK");
                            Intent intent = new Intent("it.torino.bike.MESSAGES_UNLOCKPANEL");
                            intent.putExtra("it.torino.bike.ACTION_LOCK_BIKE_OK", "");
                            context.sendBroadcast(intent);
                        }

                    } catch (Exception e) {
                        Log.e(LABEL, e.getMessage(), e);
                        // On any exception the snapshot count is restored and the loop is ended,
                        // so the code after it reports an error unless the restored count is 0.
                        prefs.setBikesInCharge(bikesInCharge);
                        waitCounter = MAX_ATTEMPT_TIME;
                    }
                }
                progressDialog.dismiss();
                // Sends result back
                Intent intent = new Intent("it.torino.bike.MESSAGES_UNLOCKPANEL");
                // A count of 0 was already reported inside the loop, so only the failure case is
                // broadcast here.
                if (prefs.getBikesInCharge() == 0) {
                    return; // told within the loop
                } else {
                    intent.putExtra("it.torino.bike.ACTION_LOCK_BIKE_ERROR", "");
                }
                context.sendBroadcast(intent);
            }
        }.start();
    }

    /**
     * Resolves the current station id through StationManager; with no station found the activity
     * finishes before the adapter or the click listener is set.
     */
    private void configUiControls() {
        TextView stationField = (TextView) findViewById(R.id.unlockStationName);
        GridView grid = (GridView) findViewById(R.id.unlock_grid);

        stationManager = StationManager.getInstance(this);
        final String stationID = stationManager.getCurrentStation();
        station = stationManager.getStation(stationID);

        if (station != null) {
            stationField.setText(station.name);
        } else {
            Log.e(LABEL, "configUiControls station null");
            finish(); // nothing to show
            return;
        }

        grid.setAdapter(new ImageAdapter(this));

        for (int i = 30; i < 34; i++) {
            ImageView imageView = (ImageView) grid.getItemAtPosition(i);
            if (imageView != null) {
                imageView.setVisibility(View.INVISIBLE);
                imageView.setEnabled(false);
            }
        }

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions past the pattern are the blanked cells; without this return, charAt
                // would throw for them.
                if (position >= station.pattern.length()) // a hidden cell: no slot
                    return;
                final Preferences prefs = Preferences.getInstance(context);
                // The bikes-in-charge preference selects the mode: above 0 a tap means returning a
                // bike, at 0 it means taking one.
                if (prefs.getBikesInCharge() > 0) {
                    Log.d(LABEL, "BikesInCharge >0");
                    // At stations without mechanical locks a tap only shows the autolock toast; no
                    // request is sent.
                    if (!prefs.hasMechanicLockStations()) {
                        Toast.makeText(StationUnlockPanel.this, getString(R.string.autolock), Toast.LENGTH_SHORT)
                                .show();
                    }
                    // Mechanical station
                    else {
                        // Only a BIKE_UNAVAILABLE slot accepts a lock; taps on BIKE_NOT_EXISTS are
                        // ignored silently and anything else shows a not-available toast. Example:
                        // a tap on cell index 4 locks into slot 5.
                        if (station.pattern.charAt(position) == Station.BIKE_UNAVAILABLE) {
                            sendLockRequest(prefs, stationID, position + 1);
                        }
                        else if (station.pattern.charAt(position) != Station.BIKE_NOT_EXISTS) {
                            Toast.makeText(StationUnlockPanel.this,
                                    getString(R.string.position) + " " + (position + 1) + " "
                                            + getString(R.string.not_available) + ".",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Log.d(LABEL, "BikesInCharge 0");
                    // No bike in charge
                    if (station.pattern.charAt(position) == Station.BIKE_AVAILABLE) {
                        sendUnlockRequest(position + 1);
                    } else if (station.pattern.charAt(position) != Station.BIKE_NOT_EXISTS) {
                        Toast.makeText(
                                StationUnlockPanel.this,
                                getString(R.string.bike) + " " + (position + 1) + " "
                                        + getString(R.string.not_available) + ".", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });

    }

    /**
     * Hands off to the unlock login screen with the station id and 1-based bike number; the unlock
     * itself is not driven from this panel.
     */
    private void sendUnlockRequest(int bikeNumber) {
        Log.d(LABEL, "sendUnlockRequest " + bikeNumber);
        Intent intent = new Intent("it.torino.bike.ACTION_SHOW_UNLOCK_LOGIN");
        intent.putExtra("station_id", station.id);
        intent.putExtra("bike_number", bikeNumber);
        startActivity(intent);
    }

    /**
     * Stores the slot as the current place, clears the stored lock result so an earlier reply
     * cannot be read as this one, starts the user-data exchange, then polls Preferences once a
     * second on a worker thread. A reply of LOCK_BIKE_OK or LOCK_BIKE_FAIL ends the wait; after
     * more than MAX_ATTEMPT_TIME sleeps, about 31 seconds, it gives up.
     */
    private void sendLockRequest(final Preferences prefs, final String stationID,
            final int bikeNumber) {
        final LoginManager loginManager = LoginManager.getInstance(prefs);

        Log.d(LABEL, "lockBike " + bikeNumber + " at the station " + stationID);

        StationManager.getInstance(context).setCurrentPlace(bikeNumber);
        // Cleans the former booking data
        prefs.set("lockBikeResult", "");

        loginManager.startChallenge_getUserData_lock_unlock(context);
        progressDialog = ProgressDialog.show(context, "", getString(R.string.wait), true, false);
        new Thread() {
            public void run() {
                try {
                    int counter = 0;
                    String lockBikeValue = "";
                    lockBikeResult = ""; // none yet for this request
                    // Waits response from server
                    while (!lockBikeValue.equalsIgnoreCase(LOCK_BIKE_OK) && !lockBikeValue.equalsIgnoreCase(LOCK_BIKE_FAIL)) {
                        lockBikeValue = prefs.getLockBikeResult();
                        // The value is read before the limit check, so the last read happens after
                        // the 31st sleep; a reply seen only then is still reported as a timeout,
                        // because timeout is tested first below.
                        if (counter > MAX_ATTEMPT_TIME) {
                            Log.d(LABEL, "Lock Time out");
                            timeout = true;
                            break;
                        } else {
                            counter++;
                            sleep(1000);
                        }
                    }
                    if (lockBikeValue.equalsIgnoreCase(LOCK_BIKE_OK)) {
                        lockBikeResult = lockBikeValue;
                    }
                } catch (Exception e) {
                    Log.e(LABEL, e.getMessage(), e);
                }
                progressDialog.dismiss();
                // Sends result back
                Intent intent = new Intent("it.torino.bike.MESSAGES_UNLOCKPANEL");
                // Exactly one outcome is broadcast: timeout first, then a confirmed LOCK_BIKE_OK,
                // which messageReceiver turns into the dialog that starts lockPolling, and
                // otherwise an error, which also covers LOCK_BIKE_FAIL and exceptions.
                if (timeout) {
                    intent.putExtra("it.torino.bike.MESSAGE_UNLOCK_TIMEOUT", "");
                    timeout = false;
                } else if (lockBikeResult.equalsIgnoreCase(LOCK_BIKE_OK)) {
                    intent.putExtra("it.torino.bike.ACTION_LOCK_BIKE_RESULT", lockBikeResult);
                } else {
                    intent.putExtra("it.torino.bike.ACTION_LOCK_BIKE_ERROR", "");
                }
                context.sendBroadcast(intent);
            }
        }.start();
    }

}// close Activity
