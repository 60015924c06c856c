/*
 * Checks the rate prompt through real launches of ManPagesOverview under Robolectric, using
 * ManPagesTest's launch and install helpers. Each test launches four times without a dialog,
 * answers the one shown on the fifth launch, and then launches again to confirm that no further
 * dialog appears.
 */
package com.dorravio.manpages;

import static com.dorravio.manpages.ManPagesTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rate-the-app prompt, through the app's launches. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
	@Before
	public void freshInstall() throws Exception {
		// Reuses ManPagesTest's setup so the static DatabaseHelper.DB_PATH points at this test's
		// own storage.
		new ManPagesTest().freshInstall();
	}

	/** Launches the app until the prompt shows, and returns that launch's screen. */
	private static ManPagesOverview launchUntilAsked() {
		// Four launches, i from 1 to 4, with no dialog, and then the fifth launch returns the
		// screen that prompts.
		for (int i = 1; i < 5; i++) {
			launch();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		return launch();
	}

	private static void answer(int button) {
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(button).performClick();
		// Idling the main looper runs the work that the click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rateOpensTheStorePageOnceTheLaunchesAreReached() {
		ManPagesOverview a = launchUntilAsked();
		answer(AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.dorravio.manpages", store.getDataString());
		// Clears the record of the latest dialog, so the null check after the next launch only
		// sees a new one.
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noThanksStopsTheAsking() {
		ManPagesOverview a = launchUntilAsked();
		answer(AlertDialog.BUTTON_NEGATIVE);
		// A refusal starts no activity at all.
		assertNull(shadowOf(a).getNextStartedActivity());
		ShadowAlertDialog.reset();
		launch();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
