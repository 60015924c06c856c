/*
 * Runs the main-menu database update end to end against a local UpdateServer child process, which
 * each test starts to serve basic.db plus a tar page under a chosen version. checkForUpdate waits
 * for the version answer, and answerYesAndWait waits for the download to finish. The tests then
 * check the installed version, suggestions and rows, including that failures keep the old
 * database. stopServer ends the process after each test.
 */
package com.dorravio.manpages;

import static com.dorravio.manpages.ManPagesTest.ALL;
import static com.dorravio.manpages.ManPagesTest.back;
import static com.dorravio.manpages.ManPagesTest.launch;
import static com.dorravio.manpages.ManPagesTest.openRow;
import static com.dorravio.manpages.ManPagesTest.rows;
import static com.dorravio.manpages.ManPagesTest.suggestions;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The database update from the main menu, against the update server's stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * Set by serveNewerDatabase and ended in stopServer; it stays null in a test that starts no
	 * server.
	 */
	private Process server;

	@Before
	public void freshInstall() throws Exception {
		new ManPagesTest().freshInstall();
	}

	/** Starts stubs/UpdateServer.java as the README does, serving basic.db with one page more. */
	private void serveNewerDatabase(String version) throws Exception {
		// Works on a copy in the cache folder, so the bundled basic.db asset is never changed.
		File served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served.db");
		Files.copy(new File("src/main/assets/basic.db").toPath(), served.toPath());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(served.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// The extra page means a successful update shows six commands, with tar sorted last.
		db.execSQL("INSERT INTO manpage (command, name, description) VALUES (?, ?, ?)",
				new Object[] {"tar", "tar - store files in an archive and extract them", "SYNOPSIS\n  tar [OPTION...] [FILE]..."});
		db.close();
		// Runs the stub as a single-file source program on the same JVM install that runs the
		// tests.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
				served.getPath(), version).redirectErrorStream(true).start();
		// Blocks until the server prints its startup line, so it is listening before the app asks;
		// errors are merged into that stream, so a failure line also unblocks it.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // it prints once it serves
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			// Waiting for the process to exit frees the port before the next test starts a server
			// on it.
			server.waitFor();
		}
	}

	/** Picks update from the menu and waits for the answer, which must not be fetched on the UI thread. */
	private static void checkForUpdate(ManPagesOverview a) throws Exception {
		int toasts = ShadowToast.shownToastCount();
		shadowOf(a).clickMenuItem(R.id.update);
		// No dialog and no new toast right after the click shows that the answer is not fetched
		// synchronously on the UI thread.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(toasts, ShadowToast.shownToastCount());
		// Polls every 10 ms for up to 30 s, idling the main looper so that a posted result is
		// delivered, and stops at the first dialog or new toast. On timeout it returns silently,
		// and the later assertions fail.
		for (long end = System.currentTimeMillis() + 30000; ShadowAlertDialog.getLatestAlertDialog() == null
				&& ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Answers Yes to the update dialog and waits until DatabaseUpdate has run to its end. */
	private static void answerYesAndWait() throws Exception {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The serial executor runs tasks one at a time in order, so this no-op finishes only after
		// every task queued before it; the idle that follows delivers their results to the UI.
		FutureTask<Void> behind = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(behind);
		behind.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aNewerDatabaseReplacesTheInstalledOne() throws Exception {
		ManPagesOverview a = launch();
		shadowOf(a).clickMenuItem(R.id.showall);
		ActivityController<ManPageDetails> page = openRow(a, 0);
		shadowOf(page.get()).clickMenuItem(R.id.addfav); // a write before the update
		back(a, page);
		serveNewerDatabase("2");
		checkForUpdate(a);
		answerYesAndWait();
		assertEquals(a.getString(R.string.getupdate_sucessfull_upgrade), ShadowToast.getTextOfLatestToast());
		// Version 2 is the number from the server's version line.
		assertEquals(2f, Utils.getDBVersion(a), 0f);
		assertEquals(asList("cat", "cp", "grep", "ls", "mv", "tar"), suggestions(a));
		shadowOf(a).clickMenuItem(R.id.showall);
		assertEquals("tar - store files in an archive and extract them", rows(a).get(5));
	}

	@Test
	public void noNewerVersionChangesNothing() throws Exception {
		ManPagesOverview a = launch();
		// The installed version now equals the served one, so no update is offered.
		Utils.setDBVersion(a, 2f);
		serveNewerDatabase("2");
		checkForUpdate(a);
		assertEquals(a.getString(R.string.getupdate_noupdate), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(5, suggestions(a).size());
	}

	@Test
	public void aFailedDownloadKeepsTheOldDatabase() throws Exception {
		ManPagesOverview a = launch();
		serveNewerDatabase("2");
		checkForUpdate(a);
		// The server stops after the dialog has appeared but before Yes is pressed, so only the
		// download fails.
		stopServer();
		answerYesAndWait();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please report the error below:"));
		assertEquals(0f, Utils.getDBVersion(a), 0f);
		shadowOf(a).clickMenuItem(R.id.showall);
		assertEquals(ALL, rows(a));
	}

	@Test
	public void aDatabaseThatCannotBeReplacedIsNoSuccess() throws Exception {
		ManPagesOverview a = launch();
		serveNewerDatabase("2");
		checkForUpdate(a);
		// A directory takes the database file's place.
		ManPagesTest.installedDatabase().delete();
		ManPagesTest.installedDatabase().mkdir(); // MANDB.db can't be written over
		answerYesAndWait();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please report the error below:"));
		assertEquals(0f, Utils.getDBVersion(a), 0f);
	}
}
