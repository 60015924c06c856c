/*
 * Counts app launches in a private preferences file named AppRater and, from the fifth launch on,
 * shows a dialog asking the user to rate the app. Each app_launched call first checks the
 * dont_ask_again flag, then increments and stores launch_count, and reaches showRateDialog only
 * once the count hits the threshold. Either dialog button sets the flag, after which app_launched
 * returns without counting.
 */
package com.dorravio.manpages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class AppRater {
	/**
	 * The stored count, including the current launch, at which prompting starts.
	 */
	private static final int LAUNCHES_UNTIL_PROMPT = 5;

	//Counts the launches and, once there are enough of them, asks whether to rate the app
	public static void app_launched(Context c) {
		final SharedPreferences prefs = c.getSharedPreferences("AppRater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dont_ask_again", false)) {
			return;
		}
		// Launches one to four store counts 1 to 4 without a dialog, and the fifth stores 5 and
		// prompts; commit writes synchronously, so the next launch reads the new count.
		long launches = prefs.getLong("launch_count", 0) + 1;
		prefs.edit().putLong("launch_count", launches).commit();
		if (launches >= LAUNCHES_UNTIL_PROMPT) {
			showRateDialog(c, prefs);
		}
	}

	private static void showRateDialog(final Context c, final SharedPreferences prefs) {
		// Dismissing the dialog without a button sets no flag, so every later launch prompts
		// again.
		AlertDialog alertDialog = new AlertDialog.Builder(c).create();
		alertDialog.setTitle("Rate " + c.getString(R.string.app_name));
		alertDialog.setMessage("If you like the app, please take a moment to rate it. Thanks for your support!");
		alertDialog.setButton("Rate it", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The flag is committed before startActivity, so it is stored whether or not the
				// store page opens.
				prefs.edit().putBoolean("dont_ask_again", true).commit();
				c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + c.getPackageName())));
			} });
		alertDialog.setButton2("No, thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean("dont_ask_again", true).commit();
			} });
		alertDialog.show();
	}
}
