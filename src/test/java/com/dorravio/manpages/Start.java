/*
 * Starts the app under Robolectric the way the launcher would and prints its first screen: the
 * title, each list row or the empty-list text, and the search suggestions.
 */
package com.dorravio.manpages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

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
		// The package manager resolves the launcher activity from the manifest, and Class.forName
		// builds that activity class by name.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// The cast requires the launcher activity to be ManPagesOverview.
		List<String> rows = ManPagesTest.rows((ManPagesOverview) screen);
		StringBuilder out = new StringBuilder("== " + screen.getTitle() + " ==\n");
		for (String row : rows) {
			out.append("row: ").append(row).append('\n');
		}
		// With no rows, as on a fresh install with no favourites, the empty view's text is printed
		// instead.
		if (rows.isEmpty()) {
			out.append(((TextView) screen.findViewById(android.R.id.empty)).getText()).append('\n');
		}
		out.append("search suggestions: ").append(String.join(" ", ManPagesTest.suggestions((ManPagesOverview) screen)));
		System.out.println(out);
	}
}
