package it.torino.bike.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogManager {

	/**
	 * Shows a dialog with a title, a message and an OK button
	 * @param onOk - called when OK is pressed, may be null
	 */
	public static void createDialog(Context context, String title, String message, DialogInterface.OnClickListener onOk) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", onOk);
		builder.show();
	}
}
