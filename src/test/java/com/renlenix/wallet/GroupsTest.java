/*
 * Drives the group screens in Robolectric: the Groups list, EditGroup and ViewGroup. Context menu
 * choices are simulated by longPress, which passes an item id and the row's menu info straight to
 * onContextItemSelected. The assertions after each press show what the ids do: 100 views, 101
 * edits and 102 deletes. Deletes are confirmed through the latest alert dialog, then checked both
 * on screen and in DatabaseAdapter.
 */
package com.renlenix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renlenix.wallet.activities.EditEntry;
import com.renlenix.wallet.activities.EditGroup;
import com.renlenix.wallet.activities.Groups;
import com.renlenix.wallet.activities.ViewEntry;
import com.renlenix.wallet.activities.ViewGroup;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Entry;
import com.renlenix.wallet.pojo.Group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class GroupsTest extends WalletTestCase {

	/** The list shows icon, title and count, most entries first; tap opens the group; Delete asks and removes all of it. */
	@Test
	public void groupsList() throws Exception {
		createWallet(PASSWORD);
		// Zulu is added before Alpha and both stay empty, so their order shows how ties are
		// broken.
		final Group mail = addGroup("Mail", "icon02", "User");
		addEntry(mail, "Work", "", "me");
		final Group bank = addGroup("Bank", "icon05", "*PIN");
		addGroup("Zulu", "icon01");
		addGroup("Alpha", "icon01");
		addEntry(bank, "Visa", "", "1234");
		addEntry(bank, "Amex", "", "9999");
		final Groups groups = start(Groups.class);
		final ListView list = groups.getListView();
		// Rows are sorted by entry count, highest first, then by title. Alpha 0 comes before Zulu
		// 0 although Zulu was added first.
		assertEquals(Arrays.asList("Bank 2", "Mail 1", "Alpha 0", "Zulu 0"), rows(list));
		final ImageView icon = (ImageView) row(list, 0).findViewById(R.id.icon);
		assertEquals(R.drawable.icon05, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// Row 0 is Bank, the group with the most entries, so the tap must open Bank's id.
		list.performItemClick(null, 0, 0);
		assertEquals(bank.getId(), started(ViewGroup.class).getLongExtra("extra_group_id", 0));

		// 102 deletes; confirm presses the positive button of the question.
		longPress(groups, list, 0, 102);
		confirm();
		assertEquals(Arrays.asList("Mail 1", "Alpha 0", "Zulu 0"), rows(list));
		final DatabaseAdapter dba = new DatabaseAdapter(app);
		assertNull(dba.findGroupById(bank.getId()));
		// Deleting a group also removes its group fields, its entries and their fields. Only
		// Mail's value "me" is left.
		assertTrue(dba.getGroupFields(bank.getId()).isEmpty());
		assertTrue(dba.getAllEntries(bank.getId()).isEmpty());
		assertEquals(1, dba.getAllFields().size());
		assertEquals("me", dba.getAllFields().get(0).getValue());
	}

	/** A new group needs a title and field names, takes a gallery icon, fields hidden or deleted, and is saved; an existing one is deleted after asking. */
	@Test
	public void editGroup() throws Exception {
		createWallet(PASSWORD);
		final Groups groups = start(Groups.class);
		groups.findViewById(R.id.add_group).performClick();
		final EditGroup edit = follow(EditGroup.class);
		assertEquals("New Group", text(edit, R.id.header_text));
		edit.findViewById(R.id.save).performClick();
		// A missing group name is refused and the screen stays open.
		assertEquals("Please enter a group name", toast());
		assertFalse(edit.isFinishing());

		((TextView) edit.findViewById(R.id.title)).setText("Games");
		((Gallery) edit.findViewById(R.id.gallery)).performItemClick(null, 2, 2);
		final LinearLayout fields = (LinearLayout) edit.findViewById(R.id.fields);
		final View add = edit.findViewById(R.id.add_field);
		add.performClick();
		// A field row with an empty name blocks saving.
		edit.findViewById(R.id.save).performClick();
		assertEquals("Field names cannot be empty", toast());
		((TextView) fields.getChildAt(0).findViewById(R.id.field)).setText("Login");
		add.performClick();
		((TextView) fields.getChildAt(1).findViewById(R.id.field)).setText("Code");
		fields.getChildAt(1).findViewById(R.id.hidden).performClick();
		assertEquals("Field is now hidden", toast());
		// A third row is added and deleted, leaving 2 rows to save.
		add.performClick();
		fields.getChildAt(2).findViewById(R.id.delete).performClick();
		assertEquals(2, fields.getChildCount());
		edit.findViewById(R.id.save).performClick();
		assertTrue(edit.isFinishing());

		final DatabaseAdapter dba = new DatabaseAdapter(app);
		final Group saved = dba.getAllGroups(false).get(0);
		assertEquals("Games", saved.getTitle());
		assertEquals("icon03", saved.getIcon());
		// Names and hidden flags are saved in row order.
		assertEquals("Login false, Code true", dba.getGroupFields(saved.getId()).stream()
				.map(f -> f.getTitle() + " " + f.isHidden()).collect(Collectors.joining(", ")));

		final Groups again = start(Groups.class);
		// 101 opens the group in EditGroup.
		longPress(again, again.getListView(), 0, 101);
		// Recreated, as on rotation, each row keeps its own field name.
		final EditGroup existing = Robolectric.buildActivity(EditGroup.class, started(EditGroup.class)).setup()
				.recreate().get();
		assertEquals("Games", text(existing, R.id.title));
		final LinearLayout rows = (LinearLayout) existing.findViewById(R.id.fields);
		// After recreation the title and both field rows keep their values, row 0 still named
		// Login.
		assertEquals(2, rows.getChildCount());
		assertEquals("Login", ((TextView) rows.getChildAt(0).findViewById(R.id.field)).getText().toString());
		existing.findViewById(R.id.delete).performClick();
		confirm();
		assertTrue(existing.isFinishing());
		assertTrue(dba.getAllGroups(false).isEmpty());
		// Deleting the group from its edit screen removes its group fields too.
		assertTrue(dba.getAllGroupFields().isEmpty());
	}

	/** A group shows its header and sorted entries; tap views, long press views, edits or deletes after asking; Edit group and Add entry. */
	@Test
	public void viewGroup() throws Exception {
		createWallet(PASSWORD);
		final Group bank = addGroup("Bank", "icon05", "*PIN");
		final Entry visa = addEntry(bank, "Visa", "", "1234");
		final Entry amex = addEntry(bank, "Amex", "", "9999");
		start(Groups.class).getListView().performItemClick(null, 0, 0);
		final ViewGroup viewGroup = follow(ViewGroup.class);
		final TextView header = (TextView) viewGroup.findViewById(R.id.header_text);
		assertEquals("Bank", header.getText().toString());
		assertEquals(R.drawable.icon05, shadowOf(header.getCompoundDrawables()[0]).getCreatedFromResId());
		final ListView list = viewGroup.getListView();
		// Entries are listed by title, so Amex comes before Visa although Visa was added first.
		assertEquals(Arrays.asList("Amex", "Visa"), rows(list));

		// Position 1 is Visa in that sorted order.
		list.performItemClick(null, 1, 0);
		assertEquals(visa.getId(), started(ViewEntry.class).getLongExtra("extra_entry_id", 0));
		// 100 views and 101 edits the pressed entry, here Amex at position 0.
		longPress(viewGroup, list, 0, 100);
		assertEquals(amex.getId(), started(ViewEntry.class).getLongExtra("extra_entry_id", 0));
		longPress(viewGroup, list, 0, 101);
		final Intent edit = started(EditEntry.class);
		assertEquals("Amex", ((Entry) edit.getSerializableExtra("extra_entry")).getTitle());
		viewGroup.findViewById(R.id.edit_group).performClick();
		assertEquals("Bank", ((Group) started(EditGroup.class).getSerializableExtra("extra_group")).getTitle());
		viewGroup.findViewById(R.id.add_entry).performClick();
		// Add entry passes the whole group as a serialized extra.
		assertEquals(bank.getId(), ((Group) started(EditEntry.class).getSerializableExtra("extra_group")).getId());

		// Deleting Amex after confirming leaves only Visa and removes Amex's fields.
		longPress(viewGroup, list, 0, 102);
		confirm();
		assertEquals(Arrays.asList("Visa"), rows(list));
		final DatabaseAdapter dba = new DatabaseAdapter(app);
		assertNull(dba.findEntryById(amex.getId()));
		assertTrue(dba.getEntryFields(amex.getId(), false).isEmpty());
	}


	/**
	 * Starts the activity with the intent last recorded for that class.
	 */
	private <T extends Activity> T follow(final Class<T> activityClass) {
		return start(activityClass, started(activityClass));
	}

	private static String text(final Activity activity, final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Asks the adapter for a new view at position, so the row reflects the adapter's current data.
	 */
	private static View row(final ListView list, final int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The rows as shown: title, and the entry count where the row has one. */
	private static List<String> rows(final ListView list) {
		final List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			final View row = row(list, i);
			// Entry rows have no count view, so the lookup gives null and only the title is added,
			// e.g. "Amex". Group rows give "Bank 2".
			final TextView count = (TextView) row.findViewById(R.id.count);
			rows.add(((TextView) row.findViewById(R.id.title)).getText()
					+ (count == null ? "" : " " + count.getText()));
		}
		return rows;
	}

	/**
	 * Builds the menu info the list would attach: the row view, its position and the adapter's id
	 * for it. A RoboMenuItem that returns it is handed to onContextItemSelected, without opening a
	 * menu.
	 */
	private static void longPress(final Activity activity, final ListView list, final int position, final int itemId) {
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(list, position), position,
				list.getAdapter().getItemId(position));
		activity.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	/**
	 * Presses the positive button of the latest dialog, then idles the looper so the confirmed
	 * action runs.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
