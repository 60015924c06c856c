/*
 * Robolectric tests of the man-page browser: first-start install of the bundled database,
 * favourite and full lists, search suggestions, page details, favourites, and the mail and help
 * menus. The static helpers are shared with AppRaterTest, UpdateTest and Start. freshInstall must
 * run before any launch because DatabaseHelper.DB_PATH is static and would otherwise keep an
 * earlier test's folder.
 */
package com.dorravio.manpages;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManPagesTest {
	/**
	 * Row texts of the five bundled pages in the order the full list shows them; tests index it by
	 * row position, so ALL.get(3) is ls.
	 */
	static final List<String> ALL = asList("cat - concatenate files and print them on the standard output",
			"cp - copy files and directories", "grep - print lines that match patterns",
			"ls - list directory contents", "mv - move or rename files");

	/** DatabaseHelper.DB_PATH is static: point it at this test's own external storage, as on a fresh install. */
	@Before
	public void freshInstall() throws Exception {
		installIn(Environment.getExternalStorageDirectory());
	}

	/**
	 * Sets the private static field through reflection; because any folder can be passed, a test
	 * can aim the install at a path that cannot hold a database.
	 */
	static void installIn(File folder) throws Exception {
		Field path = DatabaseHelper.class.getDeclaredField("DB_PATH");
		path.setAccessible(true);
		path.set(null, folder.getAbsolutePath() + "/");
	}

	/**
	 * The file that the first launch creates in the default storage; tests check that it exists
	 * and open it directly.
	 */
	static File installedDatabase() {
		return new File(Environment.getExternalStorageDirectory(), "MANDB.db");
	}

	static ManPagesOverview launch() {
		// Each call builds a new activity and runs it through setup, which counts as a fresh app
		// launch, for example for AppRater.
		return Robolectric.buildActivity(ManPagesOverview.class).setup().get();
	}

	static List<String> rows(ManPagesOverview a) {
		ListAdapter adapter = a.getListView().getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing null as the convertView makes the adapter build a new row; the cast expects
			// each row to be a TextView.
			rows.add(((TextView) adapter.getView(i, null, a.getListView())).getText().toString());
		}
		return rows;
	}

	static List<String> suggestions(ManPagesOverview a) {
		List<String> commands = new ArrayList<String>();
		// Reads the autocomplete adapter through the package-visible textView field; with no text
		// typed it holds every command.
		for (int i = 0; i < a.textView.getAdapter().getCount(); i++) {
			commands.add((String) a.textView.getAdapter().getItem(i));
		}
		return commands;
	}

	static String text(ManPageDetails d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Opens the page that the list's row at position shows, as a tap does, and returns it. */
	static ActivityController<ManPageDetails> openRow(ManPagesOverview a, int position) {
		ListView list = a.getListView();
		// Fires the list's click listener with the row's own id; Robolectric only records the
		// intent that the listener starts, so the details page is built from it by hand.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		return Robolectric.buildActivity(ManPageDetails.class, shadowOf(a).getNextStartedActivity()).setup();
	}

	/** Shows all pages and opens ls, the fourth row. */
	static ManPageDetails openLs() {
		ManPagesOverview a = launch();
		// The overview opens on favourites, which are empty on a fresh install, so the full list
		// must be shown before a row can be picked.
		shadowOf(a).clickMenuItem(R.id.showall);
		return openRow(a, 3).get();
	}

	/** Picks the search suggestion at position, as a tap in the drop-down does, and returns the intent it starts. */
	static Intent pick(ManPagesOverview a, int position) {
		AutoCompleteTextView search = (AutoCompleteTextView) a.findViewById(R.id.autocomplete);
		search.showDropDown();
		// The drop-down's contents appear only after the main looper runs, and the list selection
		// and completion then act as a tap on that row.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		search.setListSelection(position);
		search.performCompletion();
		return shadowOf(a).getNextStartedActivity();
	}

	/** Goes back from the page to the list, as the back key does. */
	static void back(ManPagesOverview a, ActivityController<ManPageDetails> d) {
		d.get().finish();
		// Delivers RESULT_CANCELED to the overview as a real return would; the favourites tests
		// show that the list is refreshed only after this step.
		shadowOf(a).receiveResult(new Intent(a, ManPageDetails.class), android.app.Activity.RESULT_CANCELED, null);
		d.pause().stop().destroy();
	}

	static boolean shows(ManPageDetails d, int item) {
		// A fresh menu passed through onCreateOptionsMenu reflects the page's current favourite
		// state; findItem returns null if the id is missing, and the next call then throws.
		RoboMenu menu = new RoboMenu(d);
		d.onCreateOptionsMenu(menu);
		return menu.findItem(item).isVisible();
	}

	@Test
	public void firstStartInstallsTheBundledDatabaseAndShowsNoFavourites() {
		// This holds only because freshInstall pointed DB_PATH at empty storage.
		assertFalse(installedDatabase().exists());
		ManPagesOverview a = launch();
		assertTrue(installedDatabase().exists());
		assertEquals(asList("cat", "cp", "grep", "ls", "mv"), suggestions(a));
		assertEquals(0, a.getListView().getCount());
		TextView empty = (TextView) a.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(a.getString(R.string.no_fav), empty.getText().toString());
	}

	@Test
	public void aDatabaseThatCannotBeInstalledIsReportedAndTheListCloses() throws Exception {
		File notAFolder = new File(Environment.getExternalStorageDirectory(), "storage");
		// The install then fails, so the overview shows the error toast and finishes.
		notAFolder.createNewFile(); // the storage the database goes to is unavailable
		installIn(notAFolder);
		ManPagesOverview a = launch();
		assertTrue(a.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please report the error below:"));
	}

	@Test
	public void resourcesHaveTheIdsOfR() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				// Compares each field of each R inner class with the id that the resource table
				// gives for the same name and type.
				assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null),
						res.getIdentifier(field.getName(), type.getSimpleName(), "com.dorravio.manpages"));
			}
		}
	}

	@Test
	public void browseShowsAllPagesByCommandOrOnlyTheFavourites() {
		launch();
		// Marks grep as a favourite directly in the installed file, so the next launch can show
		// whether that file was kept.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(installedDatabase().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE manpage SET fav = 1 WHERE command = ?", new Object[] {"grep"});
		db.close();
		ManPagesOverview a = launch(); // the installed database stays: it is not copied again
		assertEquals(asList(ALL.get(2)), rows(a));
		shadowOf(a).clickMenuItem(R.id.showall);
		assertEquals(ALL, rows(a));
		shadowOf(a).clickMenuItem(R.id.showfav);
		assertEquals(asList(ALL.get(2)), rows(a));
	}

	@Test
	public void pickingASuggestionOpensThatCommandsPage() {
		ManPagesOverview a = launch();
		// Suggestions run cat, cp, grep, ls, mv, so position 2 is grep; the intent carries the
		// command and no row id.
		Intent opened = pick(a, 2);
		assertEquals(ManPageDetails.class.getName(), opened.getComponent().getClassName());
		assertEquals("grep", opened.getStringExtra("mDCommand"));
		ManPageDetails d = Robolectric.buildActivity(ManPageDetails.class, opened).setup().get();
		assertEquals(ALL.get(2), text(d, R.id.name));
	}

	@Test
	public void aRowOpensItsPage() {
		ManPageDetails d = openLs();
		// ls is the fourth row but has rowid 1, so the id comes from the database, not from the
		// list position.
		assertEquals(1L, d.getIntent().getLongExtra("rowid", 0));
		assertEquals("ls", text(d, R.id.command));
		assertEquals(ALL.get(3), text(d, R.id.name));
		assertTrue(text(d, R.id.description).startsWith("SYNOPSIS\n  ls [OPTION]"));
	}

	@Test
	public void favouritesAreAddedAndRemovedByRow() {
		ManPagesOverview a = launch();
		shadowOf(a).clickMenuItem(R.id.showall);
		ActivityController<ManPageDetails> d = openRow(a, 0);
		assertTrue(shows(d.get(), R.id.addfav)); // fav is NULL in basic.db: not a favourite
		assertFalse(shows(d.get(), R.id.remfav));
		shadowOf(d.get()).clickMenuItem(R.id.addfav);
		assertEquals(a.getString(R.string.addedtofav), ShadowToast.getTextOfLatestToast());
		back(a, d);
		// After going back the list holds only cat, because the overview shows favourites again
		// rather than all pages.
		assertEquals(asList(ALL.get(0)), rows(a));

		d = openRow(a, 0);
		assertFalse(shows(d.get(), R.id.addfav));
		assertTrue(shows(d.get(), R.id.remfav));
		shadowOf(d.get()).clickMenuItem(R.id.remfav);
		assertEquals(a.getString(R.string.remfromfav), ShadowToast.getTextOfLatestToast());
		back(a, d);
		assertEquals(0, rows(a).size());
	}

	@Test
	public void aPageOpenedFromSearchStoresItsFavouriteByCommand() {
		ManPagesOverview a = launch();
		ActivityController<ManPageDetails> d = Robolectric.buildActivity(ManPageDetails.class, pick(a, 4)).setup();
		shadowOf(d.get()).clickMenuItem(R.id.addfav);
		back(a, d);
		assertEquals(asList(ALL.get(4)), rows(a));
	}

	@Test
	public void sendmailMailsThePage() {
		ManPageDetails d = openLs();
		shadowOf(d).clickMenuItem(R.id.sendmail);
		assertEquals(d.getString(R.string.email_prepare), ShadowToast.getTextOfLatestToast());
		Intent mail = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(ALL.get(3), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(text(d, R.id.description), mail.getStringExtra(Intent.EXTRA_TEXT));
		// Sending a page leaves the recipient to the user.
		assertFalse(mail.hasExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void problemMailsSupportWithThePhoneDetails() {
		ManPageDetails d = openLs();
		shadowOf(d).clickMenuItem(R.id.problem);
		Intent mail = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(asList("support@example.com"), asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		// The subject joins the installed database version, which is 0.0 on a fresh install, with
		// the page's command.
		assertEquals("DB:0.0 - Error for ls", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(Utils.PhoneDetails(d)));
	}

	@Test
	public void helpMailsSupportWithPhoneDetailsForBugsOnly() {
		ManPagesOverview a = launch();
		// Help item 0 is a problem report and its body starts with phone details; item 3 gets only
		// a request for the missing page. Help is clicked again on each pass because every answer
		// starts a mail.
		String[][] expected = {{"Installation problem", "Model: "}, {"Missing man page", "\n Please"}};
		int[] items = {0, 3};
		for (int i = 0; i < items.length; i++) {
			shadowOf(a).clickMenuItem(R.id.help);
			ListView questions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			questions.performItemClick(null, items[i], 0);
			Intent mail = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertEquals(asList(a.getString(R.string.support)), asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
			assertEquals(expected[i][0], mail.getStringExtra(Intent.EXTRA_SUBJECT));
			assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(expected[i][1]));
		}
	}
}
