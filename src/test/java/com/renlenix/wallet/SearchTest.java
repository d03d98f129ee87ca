/*
 * Tests the search path from Groups through SearchResults to ViewEntry, the matching rules, how a
 * search cut off by a pause recovers, the Preferences screen, and the group and field sort orders
 * in `DatabaseAdapter`. Each test builds its own wallet and data with `addGroup` and `addEntry`.
 * Results load off the main thread, so the tests poll with `waitFor` until an adapter or the
 * hidden progress view shows that the search has finished. `titles` reads the title text of each
 * row in any list whose rows have a `title` view.
 */
package com.renlenix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.renlenix.wallet.activities.EditEntry;
import com.renlenix.wallet.activities.Groups;
import com.renlenix.wallet.activities.Preferences;
import com.renlenix.wallet.activities.SearchResults;
import com.renlenix.wallet.activities.Settings;
import com.renlenix.wallet.activities.Unlock;
import com.renlenix.wallet.activities.ViewEntry;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Entry;
import com.renlenix.wallet.pojo.Group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class SearchTest extends WalletTestCase {

	/** Search opens the system search; the query comes back to Groups and opens SearchResults; tap opens the entry. */
	@Test
	public void search() throws Exception {
		createWallet(PASSWORD);
		final Group bank = addGroup("Bank", "icon05", "*PIN");
		final Entry visa = addEntry(bank, "Visa", "", "1234");
		addEntry(bank, "Amex", "", "9999");
		final Groups groups = start(Groups.class);
		groups.findViewById(R.id.search).performClick();
		// The search dialog is made; Robolectric has no searchable info to show it with.
		assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(groups, "mSearchManager"), "mSearchDialog"));

		// The mixed-case query arrives at Groups as an ACTION_SEARCH intent, and Groups passes it
		// on unchanged as `extra_search_term`.
		start(Groups.class, new Intent(Intent.ACTION_SEARCH).setClass(app, Groups.class)
				.putExtra(SearchManager.QUERY, "vIs"));
		final Intent results = started(SearchResults.class);
		assertEquals("vIs", results.getStringExtra("extra_search_term"));
		final SearchResults searchResults = start(SearchResults.class, results);
		// The adapter stays null until the search has finished, so the test polls for it.
		waitFor(() -> searchResults.getListAdapter() != null);
		assertEquals(Arrays.asList("Visa"), titles(searchResults.getListView()));
		// Position 0 is the only row, Visa, so the entry opened must carry Visa's id.
		searchResults.getListView().performItemClick(null, 0, 0);
		assertEquals(visa.getId(), started(ViewEntry.class).getLongExtra("extra_entry_id", 0));
	}

	/** A term matches title, notes or a field value in any case; none shows the no-results text. */
	@Test
	public void searchMatching() throws Exception {
		createWallet(PASSWORD);
		final Group mail = addGroup("Mail", "icon02", "User", "*Password");
		addEntry(mail, "Gmail", "", "joe", "x");
		addEntry(mail, "Work", "my GMAIL backup", "bob", "y");
		addEntry(mail, "Home", "", "gmail.joe", "z");
		addEntry(mail, "Other", "mail", "ann", "g");
		final SearchResults found = search("gMail");
		// "Gmail" matches by its title, "Work" by its notes in another case, and "Home" by its
		// field value "gmail.joe"; "Other" only has "mail", so it is left out. The titles are
		// compared as sets because the test does not fix their order.
		assertEquals(new HashSet<String>(Arrays.asList("Gmail", "Home", "Work")), new HashSet<String>(titles(found.getListView())));
		assertEquals(View.INVISIBLE, found.findViewById(R.id.empty).getVisibility());
		final SearchResults none = search("zzz");
		assertEquals(View.VISIBLE, none.findViewById(R.id.empty).getVisibility());
		// With no matches, the progress view is hidden again and the empty text shows.
		assertEquals(View.INVISIBLE, none.findViewById(R.id.progress).getVisibility());
	}

	/** A search cut off by a pause before its results came starts again on resume. */
	@Test
	public void searchPausedBeforeResults() throws Exception {
		createWallet(PASSWORD);
		addEntry(addGroup("Bank", "icon05", "*PIN"), "Visa", "", "1234");
		final ActivityController<SearchResults> controller;
		// Shared preferences are looked up under this lock, so the search thread, which reads them
		// to decrypt, waits here until the screen has been paused and resumed.
		synchronized (Class.forName("android.app.ContextImpl")) {
			controller = Robolectric.buildActivity(SearchResults.class,
					new Intent(app, SearchResults.class).putExtra("extra_search_term", "vis")).setup();
			// Pause and resume both happen while the search thread is blocked, so the first search
			// cannot finish before the resume.
			controller.pause().resume();
		}
		// Once the lock is released, the search restarted on resume fills the list.
		waitFor(() -> controller.get().getListAdapter() != null);
		assertEquals(Arrays.asList("Visa"), titles(controller.get().getListView()));
	}

	/** Settings opens Preferences with its three preferences; alphabetical groups and fields, and the lock timeout take effect. */
	@Test
	public void preferences() throws Exception {
		createWallet(PASSWORD);
		final Group zoo = addGroup("Zoo", "icon01", "Zeta", "Alpha");
		addEntry(zoo, "Pass", "", "z", "a");
		addEntry(zoo, "Card", "", "z", "a");
		addGroup("Bank", "icon05");
		start(Groups.class).findViewById(R.id.settings).performClick();
		// Each screen is started with the intent the previous screen asked for, so the whole route
		// from Groups is followed.
		start(Settings.class, started(Settings.class)).findViewById(R.id.prefs).performClick();
		final PreferenceActivity prefsScreen = start(Preferences.class, started(Preferences.class));
		final CheckBoxPreference groupsPref = (CheckBoxPreference) prefsScreen.findPreference("alphabetical_groups");
		final CheckBoxPreference fieldsPref = (CheckBoxPreference) prefsScreen.findPreference("alphabetical_fields");
		final ListPreference lock = (ListPreference) prefsScreen.findPreference("lock_timeout");
		assertEquals(Arrays.asList("1", "2", "5", "10", "30"), Arrays.asList(lock.getEntryValues()));
		// Before anything is chosen, the timeout value is "2".
		assertEquals("2", lock.getValue());
		final ListView list = prefsScreen.getListView();
		// Positions 0 and 1 tick the two checkboxes; position 2 opens the timeout list, which
		// after a second of idle time is answered with entry 0, the value "1".
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 0);
		list.performItemClick(null, 2, 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		assertTrue(groupsPref.isChecked() && fieldsPref.isChecked());
		assertEquals("1", prefs().getString("lock_timeout", null));

		final Groups groups = start(Groups.class);
		// Bank comes first only because titles are sorted; by entry count, Zoo (2 entries) would
		// come before Bank (0 entries).
		assertEquals(Arrays.asList("Bank", "Zoo"), titles(groups.getListView()));
		final Entry pass = new DatabaseAdapter(app).getAllEntries(zoo.getId()).get(1);
		final ViewEntry view = start(ViewEntry.class,
				new Intent(app, ViewEntry.class).putExtra("extra_entry_id", pass.getId()));
		final TableLayout table = (TableLayout) view.findViewById(R.id.table);
		// The group lists Zeta first, but with alphabetical fields on, Alpha is shown first on
		// both the view and edit screens.
		assertEquals("Alpha", ((TextView) table.getChildAt(0).findViewById(R.id.field_name)).getText().toString());
		final EditEntry edit = start(EditEntry.class, new Intent(app, EditEntry.class).putExtra("extra_entry", pass)
				.putExtra("extra_group", zoo));
		final LinearLayout fields = (LinearLayout) edit.findViewById(R.id.fields);
		assertEquals("Alpha", ((TextView) fields.getChildAt(0).findViewById(R.id.field_name)).getText().toString());

		// Clears the intents started so far, so the next one read is the one started by the
		// auto-lock.
		shadowOf(app).clearNextStartedActivities();
		// With a timeout of "1", one minute: after 59 seconds the session is still open, and 2
		// more seconds (61 in all) pass the limit and log out.
		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		assertTrue(WalletApplication.session.isLoggedIn());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(WalletApplication.session.isLoggedIn());
		assertEquals(Unlock.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** Sort rules: groups by most entries then title, or by title alone; fields by title only when asked. */
	@Test
	public void sortOrders() throws Exception {
		createWallet(PASSWORD);
		final Group b = addGroup("B", "icon01", "Zeta", "Alpha");
		addGroup("C", "icon01");
		addGroup("A", "icon01");
		final Entry pass = addEntry(b, "Pass", "", "z", "a");
		final DatabaseAdapter dba = new DatabaseAdapter(app);
		// With `false`, B (1 entry) leads, and then A comes before C by title because neither has
		// entries; with `true`, the order is A, B, C by title alone.
		assertEquals("B A C", dba.getAllGroups(false).stream().map(Group::getTitle).collect(Collectors.joining(" ")));
		assertEquals("A B C", dba.getAllGroups(true).stream().map(Group::getTitle).collect(Collectors.joining(" ")));
		// Without sorting, fields keep the group's order (Zeta, Alpha); with sorting, Alpha comes
		// first.
		assertEquals("Zeta", dba.getEntryFields(pass.getId(), false).get(0).getTitle());
		assertEquals("Alpha", dba.getEntryFields(pass.getId(), true).get(0).getTitle());
	}

	/**
	 * Waits until the progress view is hidden, which also happens when there are no results, so
	 * the helper returns for empty searches too.
	 */
	private SearchResults search(final String term) throws InterruptedException {
		final SearchResults results = start(SearchResults.class,
				new Intent(app, SearchResults.class).putExtra("extra_search_term", term));
		waitFor(() -> results.findViewById(R.id.progress).getVisibility() == View.INVISIBLE);
		return results;
	}


	/**
	 * Builds each row through the adapter with no recycled view and reads its `title` text; it
	 * works for the group list and for search results.
	 */
	private static List<String> titles(final ListView list) {
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			final View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}
}
