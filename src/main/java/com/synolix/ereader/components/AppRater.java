/*
 * Shows one three-button dialog. Each button records its choice with the current time through
 * storeChoice, and Rate Now also opens the app's store page. The *_REMIND_DAYS constants pair with
 * the three choice names, but storeChoice itself only writes the setting.
 */
package com.synolix.ereader.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.synolix.ereader.settings.AppSettings;
import com.synolix.ereader.settings.Utils;

/**
 * Asks the user to rate the app. The choice is stored as "RateApp" = "&lt;choice&gt;|&lt;millis&gt;"
 * and the dialog is not offered again for that choice's days.
 */
public class AppRater {

	public static final String RATE_NOW = "RATE_NOW";
	public static final String REMIND_LATER = "REMIND_LATER";
	public static final String NO_THANKS = "NO_THANKS";

	/**
	 * The days for each choice: 90 after rating, 7 after Remind Me Later, 30 after No, Thanks.
	 */
	public static final int RATE_NOW_REMIND_DAYS = 90;
	public static final int REMIND_LATER_REMIND_DAYS = 7;
	public static final int NO_THANKS_REMIND_DAYS = 30;

	public static void showRateDialog(final Context context) {
		new AlertDialog.Builder(context)
			.setTitle("Rate this app")
			.setMessage("If you enjoy reading with this app, please take a moment to rate it. Thanks for your support!")
			.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The choice is saved before the store page opens, so it is kept even when no
					// app can open that page.
					storeChoice(context, RATE_NOW);
					Utils.openStorePage(context);
				}
			})
			.setNeutralButton("Remind Me Later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					storeChoice(context, REMIND_LATER);
				}
			})
			.setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					storeChoice(context, NO_THANKS);
				}
			})
			.show();
	}

	private static void storeChoice(Context context, String choice) {
		// This writes, for example, "NO_THANKS|" followed by the time in milliseconds; each later
		// choice overwrites it.
		AppSettings.getInstance(context).set("RateApp", choice + "|" + System.currentTimeMillis());
	}
}
