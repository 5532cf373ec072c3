/*
 * Drives the user registration screen. It fills a nation spinner from a CSV asset, and each nation
 * choice reloads a province spinner from a second CSV asset. On button click it validates the form
 * and passes a pipe-separated request to LoginManager, then a background thread polls preferences
 * for a username for about 25 seconds behind a progress dialog. The receiver registered in
 * onCreate handles the username and timeout broadcasts and shows the outcome dialogs. The
 * changedPanel flag makes onPause finish the activity once another screen has been started.
 */
package it.torino.bike;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.torino.bike.engine.LoginManager;
import it.torino.bike.engine.Preferences;
import it.torino.bike.ui.DialogManager;
import it.torino.bike.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreazioneAppUtentePanel extends Activity {
	public static final String LABEL = CreazioneAppUtentePanel.class
			.getSimpleName();

	private Preferences preferences;
	private ProgressDialog progressDialog;
	/**
	 * Kept as a field so the anonymous listeners, the thread and the receiver can reach the
	 * activity as a Context.
	 */
	private Context context = this;

	/**
	 * Set right after another screen is started; onPause reads it to finish this one.
	 */
	private boolean changedPanel = false;

	/**
	 * Keys run from 0 to n-1 in file line order, with key 0 an empty placeholder for the prompt
	 * row, so valueAt(spinner position) gives the matching nation.
	 */
	private SparseArray<State> statesMap = new SparseArray<State>();
	/**
	 * Rebuilt for each nation. Keys are file row numbers with gaps, so only the sorted index used
	 * by valueAt lines up with spinner positions, not the key.
	 */
	private SparseArray<Provence> provencesMap = new SparseArray<Provence>();

	/**
	 * Current selections. The empty strings of these fresh objects are what the validation treats
	 * as "nothing chosen".
	 */
	State state = new State();
	Provence provence = new Provence();

	/**
	 * True when the chosen nation has no selectable provinces, which lets the validation skip the
	 * province check.
	 */
	protected boolean noProvences = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(LABEL, "+1) onCreate() " + LABEL + "\t" + hashCode());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.creazione_app_utente);
		configUiControls();
		// Registered for the whole lifetime and paired with unregisterReceiver in onDestroy, so
		// username and timeout broadcasts that arrive after the button click are still caught.
		this.registerReceiver(messageReceiver, new IntentFilter(
				"it.torino.bike.MESSAGES_CREATE_USER_APP"));
	}

	@Override
	protected void onStart() {
		Log.v(LABEL, "+2) onStart()  \t" + hashCode());
		super.onStart();

		// A stored EXIT key closes this screen whenever it becomes visible again.
		if (Preferences.getInstance(context).containsKey("EXIT"))
			finish();
	}

	@Override
	protected void onStop() {
		Log.v(LABEL, "-2) onStop()   \t" + hashCode());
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

		// changedPanel is set just after startActivity and before this pause runs, so the screen
		// is finished instead of staying in the back stack.
		if (changedPanel)
			finish();
	}

	@Override
	protected void onDestroy() {
		Log.v(LABEL, "-1) onDestroy()\t" + hashCode());
		super.onDestroy();
		this.unregisterReceiver(messageReceiver);
	}

	/**
	 * Goes back to the main menu after back button click
	 */
	@Override
	public void onBackPressed() {
		Log.d(LABEL, "going back to intro...");
		// Starts the menu instead of calling super; the activity then ends in onPause because of
		// the flag set below.
		startActivity(new Intent("it.torino.bike.ACTION_SHOW_MAIN_MENU"));

		changedPanel = true;
	}

	public void goToLink(View v) {
		String cityId = Preferences.getInstance(this).getCity();
		// Puts the current city id into the terms link template, then wraps it in an online viewer
		// URL so the document opens embedded in the browser.
		String url = getString(R.string.condition_link2).replace("{city_id}",
				cityId);
		Intent i = new Intent(Intent.ACTION_VIEW);
		String link = "http://docs.google.com/gview?embedded=true&url=" + url;
		i.setData(Uri.parse(link));
		startActivity(i);
	}

	/**
	 * read from xml file widget data and attach handler to it
	 */
	private void configUiControls() {
		TextView saveUtenteAppButton = (TextView) this
				.findViewById(R.id.createUserAppButton);
		TextView textView_accept = (TextView) this
				.findViewById(R.id.textView_accept);

		// create an html link and make it clickable
		textView_accept.setMovementMethod(LinkMovementMethod.getInstance());
		textView_accept.setLinksClickable(true);

		// In SMS creation mode only the button caption changes; the click handling is the same.
		if (Preferences.getInstance(context).hasUserCreationModeSMS()) {
			saveUtenteAppButton.setText(getText(R.string.register));
		}

		saveUtenteAppButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(LABEL, "creazione utente app data...");
				creazioneUtenteApp();
			}
		});

		// Once laid out, the spinner reports its first selection, and that selection fills the
		// province spinner.
		setDataOnStateSpinner();
	}

	/**
	 * Setta i dati della nazione
	 */
	void setDataOnStateSpinner() {
		// The three-letter country code of the device locale; getStates uses it to choose which
		// name column to show.
		String locale2 = context.getResources().getConfiguration().locale
				.getISO3Country();
		Log.d(LABEL, "ID Nazione " + locale2);

		Spinner stateSpinner = (Spinner) findViewById(R.id.state_spinner);
		String[] state_array = getStates(locale2);
		ArrayAdapter<String> adapter_state = new ArrayAdapter<String>(this,
				R.layout.spinner_layout, state_array);
		adapter_state
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateSpinner.setAdapter(adapter_state);

		stateSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						Log.d(LABEL, "selected state " + pos);
						// Position 0 is the prompt and gives the empty placeholder, which
						// validation rejects. Every selection, including position 0, reloads the
						// provinces for state.id.
						state = statesMap.valueAt(pos);
						Log.d(LABEL, state.strNazioneITA);
						Log.d(LABEL, state.id);
						Log.d(LABEL, state.strCODE);
						setDataOnProvenceSpinner();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						Log.d(LABEL, "Nothing selected state");
						// Falls back to the placeholder, so validation reports no_state.
						state = statesMap.get(0);
					}
				});
	}

	/**
	 * Setta i dati della Provincia
	 */
	void setDataOnProvenceSpinner() {
		Log.d(LABEL, "setDataOnProvenceSpinner " + state.id);

		Spinner provenceSpinner = (Spinner) findViewById(R.id.provence_spinner);

		String[] provence_array = getProvences(state.id);
		ArrayAdapter<String> adapter_provence = new ArrayAdapter<String>(this,
				R.layout.spinner_layout, provence_array);
		adapter_provence
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		provenceSpinner.setAdapter(adapter_provence);

		provenceSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						Log.d(LABEL, "selected provence " + pos);
						// Index-based lookup, because the map keys are file row numbers, not
						// spinner positions.
						provence = provencesMap.valueAt(pos);
						Log.d(LABEL, "selected provence " + provence.strProvincia);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						Log.d(LABEL, "Nothing selected provence");
					}
				});
	}

	/**
	 * Creazione utente app Effetua tutti i controlli sui dati
	 */
	private void creazioneUtenteApp() {
		EditText name = (EditText) this.findViewById(R.id.name);
		EditText lastname = (EditText) this.findViewById(R.id.lastname);
		EditText password = (EditText) this.findViewById(R.id.password);
		EditText password2 = (EditText) this.findViewById(R.id.password2);
		EditText mobile_phone = (EditText) this
				.findViewById(R.id.mobile_phone);
		EditText email = (EditText) this.findViewById(R.id.email);
		EditText city = (EditText) this.findViewById(R.id.city);
		EditText address = (EditText) this.findViewById(R.id.address);
		EditText fiscalCode = (EditText) this.findViewById(R.id.fiscalCode);
		CheckBox checkBox_accept = (CheckBox) this
				.findViewById(R.id.checkBox_accept);

		preferences = Preferences.getInstance(context);
		// Clearing the username makes the polling loop below wait for a fresh one. preferences is
		// first assigned here, and the receiver and showMessages rely on it.
		preferences.setUsername(null);
		preferences.removeKey("createUserAppData");
		Log.d(LABEL, "Check previous data " + preferences.get("createUserAppData"));

		// The checks run in this order and only the first failure shows a dialog, whose empty
		// listener just closes it. Two empty passwords are equal, so they pass this check and are
		// caught later by the no_password check.
		if (!password.getText().toString()
				.equals(password2.getText().toString()))
			DialogManager.createDialog(context,
					getString(R.string.wrong_data),
					getString(R.string.different_password),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

		else if (name.getText().toString().trim().equalsIgnoreCase(""))
			DialogManager.createDialog(context,
					getString(R.string.wrong_data),
					getString(R.string.no_name),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

		else if (lastname.getText().toString().trim().equalsIgnoreCase(""))
			DialogManager.createDialog(context,
					getString(R.string.wrong_data),
					getString(R.string.no_lastname),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

		else if (address.getText().toString().trim().equalsIgnoreCase(""))
			DialogManager.createDialog(context,
					getString(R.string.wrong_data),
					getString(R.string.no_address),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

		else if (city.getText().toString().trim().equalsIgnoreCase(""))
			DialogManager.createDialog(context,
					getString(R.string.wrong_data),
					getString(R.string.no_city),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

		else if (password.getText().toString().trim().equalsIgnoreCase(""))
			DialogManager.createDialog(context,
					getString(R.string.wrong_data),
					getString(R.string.no_password),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

		else if (mobile_phone.getText().toString().trim().equalsIgnoreCase(""))
			DialogManager.createDialog(context,
					getString(R.string.wrong_data),
					getString(R.string.no_mobilephone),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

		else if (email.getText().toString().trim().equalsIgnoreCase(""))
			DialogManager.createDialog(context,
					getString(R.string.wrong_data),
					getString(R.string.no_email),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

		else if (fiscalCode.getText().toString().trim().equalsIgnoreCase(""))
			DialogManager.createDialog(context,
					getString(R.string.wrong_data),
					getString(R.string.no_fiscalCode),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

		else if (provence.strProvincia.trim().equalsIgnoreCase("") && !noProvences)
			DialogManager.createDialog(context,
					getString(R.string.wrong_data),
					getString(R.string.no_provence),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

		else if (state.strNazioneITA.trim().equalsIgnoreCase(""))
			DialogManager.createDialog(context,
					getString(R.string.wrong_data),
					getString(R.string.no_state),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

		else if (!checkCodiceFiscale(fiscalCode.getText().toString().trim()))
			DialogManager.createDialog(context,
					getString(R.string.wrong_data),
					getString(R.string.error_fiscalCode),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

		else if (!checkBox_accept.isChecked())
			DialogManager.createDialog(context,
					getString(R.string.wrong_data),
					getString(R.string.no_checkbox),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

		else {
			// Fourteen fields, each followed by '|', so the string ends with a separator. In
			// order: vendor user, vendor password, vendor id, city id, the form fields, the nation
			// id and the province primary key. When provinces are hidden, that key comes from the
			// N/A row.
			String plainTextRequest = preferences.getVendorUserName() + '|'
					+ preferences.getVendorPassword() + '|'
					+ preferences.getVendorID() + '|'
					+ preferences.get("CITY_ID") + '|'
					+ name.getText().toString() + '|'
					+ lastname.getText().toString() + '|'
					+ password.getText().toString() + '|'
					+ mobile_phone.getText().toString() + '|'
					+ email.getText().toString() + '|'
					+ state.id + '|'
					+ city.getText().toString() + '|'
					+ address.getText().toString() + '|'
					+ provence.lngPKID + '|'
					+ fiscalCode.getText().toString() + '|';

			// security remove old data
			preferences.clearUserData();
			Log.d(LABEL, "plainTextRequest prepared");
			LoginManager loginManager = LoginManager.getInstance(preferences);
			loginManager.creatingUserApp(this, plainTextRequest);

			// Only outside SMS mode is the request kept as user data; in SMS mode it is cleared
			// again.
			if (!preferences.hasUserCreationModeSMS()) {
				preferences.setUserData(plainTextRequest);
			} else {
				preferences.clearUserData();
			}

			// wait for activation of user
			progressDialog = ProgressDialog.show(context, "",
					getString(R.string.wait), true, false);

			// Waits in 500 ms steps for a non-empty username, which is filled outside this method;
			// 50 steps is about 25 seconds. On timeout it broadcasts the timeout extra to
			// messageReceiver. The progress dialog is dismissed either way.
			new Thread() {
				@Override
				public void run() {
					// wait until the server has sent the username, giving up
					// after 50 half seconds
					int halfsecs = 50;
					while (preferences.getUsername().length() == 0) {
						try {
							sleep(500);
						} catch (Exception e) {
							Log.e(LABEL, e.getMessage());
						}

						if (--halfsecs == 0) {
							Log.e(LABEL, "Time out");
							// send intent message for show message
							Intent i = new Intent(
									"it.torino.bike.MESSAGES_CREATE_USER_APP");
							i.putExtra(
									"it.torino.bike.MESSAGE_CREATE_USER_APP_TIMEOUT",
									"");
							context.sendBroadcast(i);
							break;
						}
					}
					progressDialog.dismiss();
				}
			}.start();
		}
	}

	// Check codice fiscale
	public static boolean checkCodiceFiscale(String codiceFiscale) {

		// Upper-casing with the Italian locale lets lower-case input pass.
		codiceFiscale = codiceFiscale.toUpperCase(Locale.ITALY);
		// Exactly 16 characters, because matches() needs the whole string. For example
		// "abcdef12g34h567i" becomes "ABCDEF12G34H567I" and passes, while a 15-character code
		// fails.
		String expressionCF = "[A-Z]{6}[0-9]{2}[A-Z]{1}[0-9]{2}[A-Z]{1}[0-9]{3}[A-Z]{1}";

		Pattern pattern = Pattern.compile(expressionCF);
		Matcher matcher = pattern.matcher(codiceFiscale);

		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Data receiver
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The username path stores the typed password, unless the app name equals one specific
			// value, in which case user data is cleared instead. It then dismisses the progress
			// dialog and calls showMessages.
			Bundle bundle = intent.getExtras();
			if (bundle.containsKey("it.torino.bike.MESSAGE_USER_NAME")) {
				String username = (String) bundle
						.get("it.torino.bike.MESSAGE_USER_NAME");
				if (!CreazioneAppUtentePanel.this.getString(R.string.app_name)
						.equalsIgnoreCase("Mobike")) {
					EditText password = (EditText) CreazioneAppUtentePanel.this
							.findViewById(R.id.password);
					preferences.setPassword(password.getText().toString());
					Log.d(LABEL, "Username: '" + preferences.getUsername() + "'");
				} else {
					preferences.clearUserData();
				}
				progressDialog.dismiss();
				showMessages(username);
			} else if (bundle
					.containsKey("it.torino.bike.MESSAGE_CREATE_USER_APP_TIMEOUT")) {
				// Only reports the timeout; the polling thread has already dismissed the progress
				// dialog.
				DialogManager
						.createDialog(context,
								getString(R.string.error),
								getString(R.string.network_error_time_out),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
			} else {
				Log.e(LABEL, "Broadcast recevire message unknow");
			}
		}
	};

	// Nazioni
	class State {
		int pos = 0;
		String id = "";
		String strNazioneITA = "";
		String strNazioneENG = "";
		String strNazioneFRA = "";
		String strNazioneESP = "";
		String strNazioneDEU = "";
		String strNazioneMON = "";
		String strCODE = "";
	}

	String[] getStates(String code) {
		// Returned unchanged if the asset cannot be read.
		String[] ret = { "", "" };
		String filePath = "csvData/nations.csv";

		try {
			ArrayList<String> list = new ArrayList<String>();
			int pos = 0;
			// The name column that is shown when no header cell ends with the country code.
			int langId = 2;

			Scanner scanner = new Scanner(getAssets().open(filePath));

			while (scanner.hasNext()) {
				String[] data = scanner.nextLine().split(",");

				if (pos == 0) {
					// header row: pick the column matching the device country
					for (int p = 1; p < data.length; p++) {
						if (data[p].endsWith(code))
							langId = p;
					}

					list.add(getString(R.string.state_sel));
					// Here state is the field, still at pos 0 when this runs from onCreate, so the
					// placeholder goes under key 0, the prompt row.
					statesMap.put(state.pos, new State());
				} else {
					State state = new State();

					state.pos = pos;
					state.id = data[0];
					state.strNazioneITA = data[1];
					state.strNazioneENG = data[2];
					state.strNazioneFRA = data[3];
					state.strNazioneESP = data[4];
					state.strNazioneDEU = data[5];
					state.strNazioneMON = data[6];
					state.strCODE = data[7];
					list.add(data[langId].toUpperCase(Locale.ITALIAN));
					statesMap.put(state.pos, state);
				}
				pos++;
			}
			scanner.close();

			ret = list.toArray(new String[list.size()]);
		} catch (IOException e) {
			Log.e(LABEL, "getStates", e);
		}

		return ret;
	}

	// Province
	// lngPKID,lngFKIDNazione,strProvincia,strPR
	class Provence {
		int pos = 0;
		String lngPKID = "";
		String lngFKIDNazione = "";
		String strProvincia = "";
		String strPR = "";
	}

	/**
	 * Reads every line as data and keeps the rows whose nation id matches. pos advances on every
	 * row, so the map keys skip the rows that do not match.
	 */
	String[] getProvences(String idNazione) {
		Log.d(LABEL, "getProvences " + idNazione);

		String[] ret = { "", "" };
		try {
			String filePath = "csvData/provences.csv";
			ArrayList<String> list = new ArrayList<String>();
			int pos = 1;

			list.add(getString(R.string.provence_sel));
			provencesMap.clear();
			// Placeholder behind the prompt row, with an empty name so validation rejects it.
			provencesMap.put(0, new Provence());

			Scanner scanner = new Scanner(getAssets().open(filePath));

			while (scanner.hasNext()) {
				String[] data = scanner.nextLine().split(",");

				Provence provence = new Provence();

				provence.pos = pos++;
				provence.lngPKID = data[0];
				provence.lngFKIDNazione = data[1];
				provence.strProvincia = data[2];
				provence.strPR = data[3];

				Spinner provenceSpinner = (Spinner) findViewById(R.id.provence_spinner);
				TextView provenceLabel = (TextView) findViewById(R.id.provence_label);

				if (idNazione.equalsIgnoreCase(provence.lngFKIDNazione)) {
					// An N/A row marks a nation without provinces. The spinner is hidden and that
					// row becomes the selection, so its key is sent in the request.
					if (!provence.strProvincia.equalsIgnoreCase("N/A")) {
						noProvences = false;
						provenceSpinner.setVisibility(Spinner.VISIBLE);
						provenceLabel.setVisibility(TextView.VISIBLE);
					} else {
						noProvences = true;
						provenceSpinner.setVisibility(Spinner.GONE);
						provenceLabel.setVisibility(TextView.GONE);

						this.provence = provence;
					}

					list.add(provence.strProvincia);
					provencesMap.put(provence.pos, provence);
				} else if (list.size() == 1) { // no row of the nation yet
					noProvences = true;
					provenceSpinner.setVisibility(Spinner.GONE);
					provenceLabel.setVisibility(TextView.GONE);
				}
			}
			scanner.close();

			ret = list.toArray(new String[list.size()]);
		} catch (IOException e) {
			Log.e(LABEL, "getProvences", e);
		}

		return ret;
	}

	/**
	 * A null username shows a network error toast. In SMS mode, OK clears user data and opens the
	 * intro login. Otherwise the username is put into the message, and OK opens the subscription
	 * list. Both paths set changedPanel, so onPause finishes this screen.
	 */
	void showMessages(String username) {
		if (username != null) {
			if (preferences.hasUserCreationModeSMS()) {
				Log.d(LABEL, "User created, it shows on SMS");
				DialogManager
						.createDialog(context,
								getString(R.string.user_created_success),
								getString(R.string.user_created_message_sms),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										preferences.clearUserData();
										context.startActivity(new Intent(
												"it.torino.bike.ACTION_SHOW_INTRO_LOGIN"));
										changedPanel = true;
									}
								});
			} else {
				// show username
				Log.d(LABEL, "Username created: " + username);

				String userCreatedMessage = getString(
						R.string.user_created_message).replace("{username}",
						username);
				DialogManager.createDialog(context,
						getString(R.string.user_created_success),
						userCreatedMessage,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								context.startActivity(new Intent(
										"it.torino.bike.ACTION_SHOW_SUBSCRIPTION_LIST"));
								changedPanel = true;
							}
						});
			}
		} else {
			Toast.makeText(context, R.string.network_error, Toast.LENGTH_LONG)
					.show();
		}
	}
}
