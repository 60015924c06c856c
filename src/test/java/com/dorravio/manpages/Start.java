package com.dorravio.manpages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, not a test: under Robolectric, launches the manifest's launcher activity as Android
 * does and prints what its first screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		ManPagesOverview overview = (ManPagesOverview) screen;
		StringBuilder out = new StringBuilder("== " + screen.getTitle() + " ==\n");
		for (int i = 0; i < list.getCount(); i++) {
			out.append("row: ").append(((android.database.Cursor) list.getItemAtPosition(i)).getString(1)).append('\n');
		}
		if (list.getCount() == 0) {
			out.append(((android.widget.TextView) screen.findViewById(android.R.id.empty)).getText()).append('\n');
		}
		out.append("search suggestions:");
		for (int i = 0; i < overview.textView.getAdapter().getCount(); i++) {
			out.append(' ').append(overview.textView.getAdapter().getItem(i));
		}
		System.out.println(out);
	}
}
