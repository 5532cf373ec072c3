/*
 * Intro menu activity: it fixes the selected city, wires each menu button to a panel, and starts
 * shared position and station managers. Navigation mostly goes through
 * startActivityWithProgressBar, which shows a wait dialog and starts the target on a background
 * thread after a delay. Setting changedPanel makes onPause finish this panel once the user has
 * moved on. A broadcast receiver registered in init can close the wait dialog early, and onDestroy
 * unregisters it.
 */
package it.torino.bike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import it.torino.bike.engine.PositionManager;
import it.torino.bike.engine.Preferences;
import it.torino.bike.engine.StationManager;
import it.torino.bike.engine.TurinBikeService;
import it.torino.bike.ui.DialogManager;
import it.torino.bike.util.Log;

/**
 * Intro Panel:
 */
public class IntroPanel extends Activity {

    private static final String URL_ARCNOS = "http://www.vendor.example";

    private static final String LABEL = IntroPanel.class.getSimpleName();

    /**
     * Parsed once so each viewLink call reuses the same Uri.
     */
    private static final Uri URI_ARCNOS = Uri.parse(URL_ARCNOS);

    /**
     * Volatile because the delay thread reads it and compares it by identity; the most recent wait
     * dialog is the only one whose delayed start may still run.
     */
    private volatile ProgressDialog progressDialog;

    private Context context = this;

    /**
     * Written from click handlers and the delay thread, read in onPause; once true, the next pause
     * finishes this activity.
     */
    private volatile boolean changedPanel = false;

    /**
     * Stays null if init fails before registration, so onDestroy can tell whether there is
     * anything to unregister.
     */
    private BroadcastReceiver intentReceiver = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.v(LABEL, "+1) onCreate() \t" + hashCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);

        // Clears any exit flag stored by close() in an earlier session, so it is only set while an
        // exit is in progress.
        Preferences.getInstance(context).removeKey("EXIT");

        test();

        try {
            init();
        } catch (Exception e) {
            // Any exception during setup falls back to opening the main menu, leaving this panel
            // without its receiver.
            startActivity(new Intent("it.torino.bike.ACTION_SHOW_MAIN_MENU"));
        }
    }

    private void test() {
        Log.i(LABEL, "TEST");
    }

    private void checkCity() {
        // Check if CITY_ID is stored in preferences
        String city_id = Preferences.getInstance(context).get("CITY_ID");

        // With no saved city the options panel opens after a 10000 ms wait so a city can be chosen
        // first.
        if (city_id == null) {
            // Not Saved: launch options screen
            startActivityWithProgressBar("it.torino.bike.ACTION_SHOW_OPTIONS", 10000);
        } else {
            Log.d(LABEL, "Get Saved City:" + city_id);
        }
    }

    private void init() {
        // For one particular app name the city check is skipped and CITY_ID is forced; this
        // happens before configUiControls, which reads the city in that same case.
        if (!getString(R.string.app_name).equalsIgnoreCase("Mobike")) {
            checkCity();
        } else {
            Preferences.getInstance(context).set("CITY_ID", Preferences.GENOVA_ID);
        }
        configUiControls();
        // Requests the city list; a city update broadcast is what the receiver below reacts to.
        TurinBikeService.getInstance().retriveCityList(context);
        PositionManager positionManager = PositionManager.getInstance(this);
        StationManager stationManager = StationManager.getInstance(this);
        // Hands the station manager to the position manager as its handler, so both singletons are
        // linked before the lifecycle callbacks add references.
        positionManager.setHandler(stationManager);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("it.torino.bike.ACTION_NETWORK_ERROR");
        intentFilter.addAction("it.torino.bike.ACTION_CITY_UPDATE");

        intentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(LABEL, "Received intent: " + intent + " ... " + context.hashCode());
                // Only the city update action has an effect; the network error action is received
                // and just logged.
                if (intent.getAction().equals("it.torino.bike.ACTION_CITY_UPDATE")) {
                    if (!getString(R.string.app_name).equalsIgnoreCase("Mobike")) {
                        if (progressDialog != null) {
                            // Dismissing here only closes the dialog; the progressDialog field is
                            // unchanged, so a pending delayed start still launches its panel
                            // afterwards.
                            progressDialog.dismiss();
                        }
                    }
                }
            }
        };
        registerReceiver(intentReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        Log.v(LABEL, "+2) onStart()  \t" + hashCode());
        // Paired with removeReference in onStop, so the position manager's reference count follows
        // this activity's visible period.
        PositionManager.getInstance(this).addReference();
        super.onStart();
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
        // Finishes the intro once another panel has been opened, so it does not stay on the back
        // stack.
        if (changedPanel)
            finish();
    }

    @Override
    protected void onDestroy() {
        Log.v(LABEL, "-1) onDestroy()\t" + hashCode());
        if (intentReceiver != null) {
            unregisterReceiver(intentReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * Close the application
     */
    void close() {
        Log.d(LABEL, "EXIT");
        // Marks the exit in preferences before finishing; onCreate removes the key again on the
        // next launch.
        Preferences.getInstance(context).set("EXIT", "true");
        finish();
    }

    private void configUiControls() {

        Preferences preferences = Preferences.getInstance(context);

        Button stationButton = (Button) findViewById(R.id.intro_station_button);
        Button loginButton = (Button) findViewById(R.id.intro_login_button);
        Button mapButton = (Button) findViewById(R.id.intro_map_button);
        Button infoButton = (Button) findViewById(R.id.intro_info_button);
        Button introCityChange = (Button) findViewById(R.id.intro_city_change);
        Button exitButton = (Button) findViewById(R.id.exit);
        ImageView helpNumber = (ImageView) findViewById(R.id.help_number);

        // With saved credentials the login button shows the user-info label instead, but it still
        // opens the same login panel.
        if (preferences.isCredentialsSaved()) {
            String button_cardInfo = getString(R.string.button_userInfo);
            loginButton.setText(button_cardInfo);
        }

        stationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(LABEL, "listing stations...");
                startActivityWithProgressBar("it.torino.bike.ACTION_SHOW_STATION_LIST", 2000);
                changedPanel = true;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The login panel opens only when extended features are enabled; otherwise a
                // permission dialog is shown and nothing else happens.
                if (Preferences.getInstance(context).isExtendedEnabled()) {
                    Log.d(LABEL, "entering credentials...");
                    startActivity(new Intent("it.torino.bike.ACTION_SHOW_INTRO_LOGIN"));
                    changedPanel = true;
                } else {
                    DialogManager.createDialog(context, getString(R.string.permission_denied), getString(R.string.no_extended),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });
                }
            }
        });

        mapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(LABEL, "rendering map...");
                startActivityWithProgressBar("it.torino.bike.ACTION_SHOW_STATION_MAP", 2000);
                changedPanel = true;
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d(LABEL, "showing information...");
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                View infoView = LayoutInflater.from(context).inflate(R.layout.info, null);
                dialog.setView(infoView);
                dialog.setNeutralButton("OK", null);
                dialog.show();
            }
        });

        // The app name resource chooses the help number behaviour: hidden city controls with a
        // city-dependent icon, an always hidden icon, or a clickable icon that opens the dialer.
        if (getString(R.string.app_name).equalsIgnoreCase("Mobike")) {
            findViewById(R.id.login_city_row).setVisibility(View.GONE);
            introCityChange.setVisibility(View.GONE);
            if (preferences.getCity().equalsIgnoreCase("5055")) {
                helpNumber.setVisibility(View.VISIBLE);
            } else {
                helpNumber.setVisibility(View.INVISIBLE);
            }
        } else if (getString(R.string.app_name).equalsIgnoreCase("Bicincittà")) {
            helpNumber.setVisibility(View.INVISIBLE);
        } else {
            helpNumber.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.d(LABEL, "Call Help number");
                    try {
                        // Only opens the dialer with the number filled in; failures such as having
                        // no dialer app are logged and ignored.
                        startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:800000000")));
                    } catch (Exception e) {
                        Log.e(LABEL, e.getMessage(), e);
                    }
                }
            });
        }

        introCityChange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Unlike the other buttons this does not set changedPanel itself; the delay thread
                // sets it when the options panel actually starts.
                startActivityWithProgressBar("it.torino.bike.ACTION_SHOW_OPTIONS", 3000);
            }
        });


        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * Vendor Link
     *
     * @param v
     */
    public void viewLink(View v) {
        // Opens the fixed vendor link in whatever app handles VIEW intents.
        startActivity(new Intent("android.intent.action.VIEW", URI_ARCNOS));
    }
    
    /*
     * Start an activity after sleepTime milliseconds showing a ProgressBar
     */
    private void startActivityWithProgressBar(final String intent, final long sleepTime) {
        try {
            // Each call replaces the field with a new dialog; an earlier thread that wakes up
            // later sees a different instance and skips its start.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            final ProgressDialog dialog = progressDialog;
            Thread t = new Thread() {
                public void run() {
                    try {
                        // Example: tapping city change waits 3000 ms; if the station button is
                        // tapped within that time, only the station list opens after its own 2000
                        // ms.
                        sleep(sleepTime);
                        if (progressDialog == dialog && !isFinishing()) { // else the user went on meanwhile
                            // The extra tells the target panel to return to the main menu action.
                            startActivity(new Intent(intent).putExtra(OptionsPanel.PREVIOUS_ACTIVITY_KEY, "it.torino.bike.ACTION_SHOW_MAIN_MENU"));
                            changedPanel = true;
                        }
                    } catch (Exception e) {
                        Log.e(LABEL, e.getMessage());
                    }
                    // Runs whether or not the start happened or an exception was logged, so this
                    // thread's own dialog is always dismissed.
                    dialog.dismiss();
                }
            };
            t.start();
        } catch (Exception e) {
            // Errors while building or showing the dialog are only logged; no panel is started
            // then.
            Log.e(LABEL, "Error on ProgressDialog", e);
        }
    }
}
