/*
 * Drives the entry screens in Robolectric: EditEntry for adding and editing, GeneratePassword, and
 * ViewEntry. Each test creates a wallet and a group whose field names, with a leading star for a
 * hidden field, become the locked fields of every entry. The screens are reached by clicking
 * through ViewGroup or ViewEntry and starting the intent that click recorded. Results are read
 * back through DatabaseAdapter or from the views.
 */
package com.renlenix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.renlenix.wallet.activities.EditEntry;
import com.renlenix.wallet.activities.GeneratePassword;
import com.renlenix.wallet.activities.ViewEntry;
import com.renlenix.wallet.activities.ViewGroup;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Entry;
import com.renlenix.wallet.pojo.Field;
import com.renlenix.wallet.pojo.Group;
import com.renlenix.wallet.pojo.GroupField;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class EntryTest extends WalletTestCase {

	/** A new entry lists the locked group fields, takes custom fields and notes, needs a title and field names, and is saved. */
	@Test
	public void addEntry() throws Exception {
		createWallet(PASSWORD);
		// The star marks PIN as a hidden group field. Its stored title is plain "PIN".
		final Group bank = addGroup("Bank", "icon05", "Account", "*PIN");
		final EditEntry edit = addEntryScreen(bank);
		final LinearLayout fields = (LinearLayout) edit.findViewById(R.id.fields);
		assertEquals("New Entry", text(edit.findViewById(R.id.header_text)));
		// The two group fields are listed with their names disabled, and they have no visible
		// delete button.
		assertEquals(2, fields.getChildCount());
		assertEquals("Account", text(fields.getChildAt(0).findViewById(R.id.field_name)));
		assertFalse(fields.getChildAt(0).findViewById(R.id.field_name).isEnabled());
		assertEquals(View.INVISIBLE, fields.getChildAt(1).findViewById(R.id.delete).getVisibility());

		// An empty title is reported before anything else is checked.
		edit.findViewById(R.id.save).performClick();
		assertEquals("Please enter a title", toast());
		type(edit.findViewById(R.id.title), "Visa");
		edit.findViewById(R.id.add_field).performClick();
		final View custom = fields.getChildAt(2);
		assertTrue(custom.findViewById(R.id.field_name).isEnabled());
		// A custom field with an empty name blocks saving, and the screen stays open.
		edit.findViewById(R.id.save).performClick();
		assertEquals("Field names cannot be empty", toast());
		assertFalse(edit.isFinishing());
		type(custom.findViewById(R.id.field_name), "Expiry");
		type(custom.findViewById(R.id.field_value), "12/30");
		custom.findViewById(R.id.hidden).performClick();
		assertEquals("Field is now hidden", toast());
		// A fourth row is added and deleted at once; had it stayed, its empty name would block the
		// save.
		edit.findViewById(R.id.add_field).performClick();
		fields.getChildAt(3).findViewById(R.id.delete).performClick();
		type(fields.getChildAt(0).findViewById(R.id.field_value), "123");
		type(fields.getChildAt(1).findViewById(R.id.field_value), "4321");
		type(edit.findViewById(R.id.notes), "gold card");
		edit.findViewById(R.id.save).performClick();
		assertTrue(edit.isFinishing());

		final DatabaseAdapter dba = new DatabaseAdapter(app);
		final Entry saved = dba.getAllEntries(bank.getId()).get(0);
		assertEquals("Visa", saved.getTitle());
		assertEquals("gold card", saved.getNotes());
		final List<Field> stored = dba.getEntryFields(saved.getId(), false);
		// The group fields come first in group order, followed by the custom field.
		assertEquals("Account=123 PIN=4321 Expiry=12/30", stored.stream().map(f -> f.getTitle() + "=" + f.getValue())
				.collect(Collectors.joining(" ")));
		// Index 2 is Expiry, so its hidden toggle was saved.
		assertTrue(stored.get(2).isHidden());
	}

	/** Editing shows the stored values and a group field added since, blank; Delete asks and removes. */
	@Test
	public void editEntryShowsGroupFieldAddedSince() throws Exception {
		createWallet(PASSWORD);
		final Group bank = addGroup("Bank", "icon05", "Account");
		final Entry visa = addEntry(bank, "Visa", "gold", "123");
		final DatabaseAdapter dba = new DatabaseAdapter(app);
		// CVC is added to the group after the entry was saved, so the entry has no value for it.
		dba.saveGroupField(new GroupField("CVC", true, bank.getId()));
		final EditEntry edit = editEntryScreen(visa);
		assertEquals("Visa", text(edit.findViewById(R.id.title)));
		assertEquals("gold", text(edit.findViewById(R.id.notes)));
		final LinearLayout fields = (LinearLayout) edit.findViewById(R.id.fields);
		assertEquals("123", text(fields.getChildAt(0).findViewById(R.id.field_value)));
		assertEquals("CVC", text(fields.getChildAt(1).findViewById(R.id.field_name)));
		// The group field added since shows up with an empty value rather than being left out.
		assertEquals("", text(fields.getChildAt(1).findViewById(R.id.field_value)));

		edit.findViewById(R.id.delete).performClick();
		// Deleting asks first. The positive button confirms, and idling the looper lets the
		// deletion run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(edit.isFinishing());
		assertNull(dba.findEntryById(visa.getId()));
		// Visa was the only entry, so no field of any entry is left.
		assertTrue(dba.getAllFields().isEmpty());
	}

	/** A hidden field's generator opens GeneratePassword; length, type, case and refresh work, choices are remembered, Use fills the field. */
	@Test
	public void generatePassword() throws Exception {
		createWallet(PASSWORD);
		final Group bank = addGroup("Bank", "icon05", "*PIN");
		final EditEntry edit = addEntryScreen(bank);
		final View pin = ((LinearLayout) edit.findViewById(R.id.fields)).getChildAt(0);
		pin.findViewById(R.id.generator).performClick();
		// The generator is started for a result. The request is kept so the result can be handed
		// back under it later.
		final Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(GeneratePassword.class.getName(), request.getComponent().getClassName());

		GeneratePassword generator = start(GeneratePassword.class, request);
		// The default is 8 lowercase letters and digits.
		assertTrue(text(generator.findViewById(R.id.password)).matches("[a-z0-9]{8}"));
		((SeekBar) generator.findViewById(R.id.seek)).setProgress(12);
		assertEquals("Length: 12", text(generator.findViewById(R.id.seek_text)));
		// Type 2 gives digits only, at the chosen length.
		generator.findViewById(R.id.radio_type_2).performClick();
		assertTrue(text(generator.findViewById(R.id.password)).matches("[0-9]{12}"));
		// Type 1 with case 1 gives uppercase letters only.
		generator.findViewById(R.id.radio_type_1).performClick();
		generator.findViewById(R.id.radio_case_1).performClick();
		final String before = text(generator.findViewById(R.id.password));
		assertTrue(before.matches("[A-Z]{12}"));
		// Refresh draws a new random password, so it differs from the one before.
		generator.findViewById(R.id.refresh).performClick();
		assertNotEquals(before, text(generator.findViewById(R.id.password)));

		// A new generator, started with the same request, restores length 12, type 1 and case 1.
		generator = start(GeneratePassword.class, request);
		assertEquals(12, ((SeekBar) generator.findViewById(R.id.seek)).getProgress());
		assertTrue(((RadioButton) generator.findViewById(R.id.radio_type_1)).isChecked());
		assertTrue(((RadioButton) generator.findViewById(R.id.radio_case_1)).isChecked());
		final String password = text(generator.findViewById(R.id.password));
		assertTrue(password.matches("[A-Z]{12}"));
		generator.findViewById(R.id.use).performClick();
		// receiveResult passes the generator's result intent to the edit screen under the kept
		// request, as if the generator had finished.
		shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(generator).getResultIntent());
		assertEquals(password, text(pin.findViewById(R.id.field_value)));
	}

	/** The screen recreated while the generator is open keeps each field's value, and the password fills the field it was asked for. */
	@Test
	public void generatePasswordAcrossRecreation() throws Exception {
		createWallet(PASSWORD);
		final Group bank = addGroup("Bank", "icon05", "Account", "*PIN");
		final Entry visa = addEntry(bank, "Visa", "", "123", "4321");
		start(ViewEntry.class, new Intent(app, ViewEntry.class).putExtra("extra_entry_id", visa.getId()))
				.findViewById(R.id.edit).performClick();
		// Built through a controller, so the same screen can be recreated while the generator is
		// open.
		final ActivityController<EditEntry> controller = Robolectric.buildActivity(EditEntry.class,
				started(EditEntry.class)).setup();
		((LinearLayout) controller.get().findViewById(R.id.fields)).getChildAt(1).findViewById(R.id.generator)
				.performClick();
		final Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		// After recreation the result must still reach field 1, the one it was asked for, and
		// field 0 must keep "123".
		controller.recreate();
		final EditEntry edit = controller.get();
		shadowOf(edit).receiveResult(request, Activity.RESULT_OK,
				new Intent().putExtra(GeneratePassword.EXTRA_PASSWORD, "GENERATED"));
		final LinearLayout fields = (LinearLayout) edit.findViewById(R.id.fields);
		assertEquals("123", text(fields.getChildAt(0).findViewById(R.id.field_value)));
		assertEquals("GENERATED", text(fields.getChildAt(1).findViewById(R.id.field_value)));
		edit.findViewById(R.id.save).performClick();
		// Saving writes both values in field order.
		assertEquals("123 GENERATED", new DatabaseAdapter(app).getEntryFields(visa.getId(), false).stream()
				.map(Field::getValue).collect(Collectors.joining(" ")));
	}

	/** An entry shows title, icon, notes and fields with a value, hidden ones masked with an eye toggle; taps copy; Edit and Back. */
	@Test
	public void viewEntry() throws Exception {
		createWallet(PASSWORD);
		final Group bank = addGroup("Bank", "icon05", "Account", "*PIN", "CVC");
		// CVC is left empty, so it is not shown as a field with a value.
		final Entry visa = addEntry(bank, "Visa", "gold card", "123", "4321", "");
		start(ViewGroup.class, new Intent(app, ViewGroup.class).putExtra("extra_group_id", bank.getId()))
				.getListView().performItemClick(null, 0, 0);
		final ViewEntry view = start(ViewEntry.class, started(ViewEntry.class));
		final TextView header = (TextView) view.findViewById(R.id.header_text);
		assertEquals("Visa", header.getText().toString());
		// The header icon comes from the group's icon05.
		assertEquals(R.drawable.icon05, shadowOf(header.getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals("gold card", text(view.findViewById(R.id.notes)));
		final TableLayout table = (TableLayout) view.findViewById(R.id.table);
		assertEquals(3, table.getChildCount());
		final View account = table.getChildAt(0);
		final View pin = table.getChildAt(2);
		assertEquals("Account", text(account.findViewById(R.id.field_name)));
		final TextView pinValue = (TextView) pin.findViewById(R.id.field_value);
		// The hidden PIN is masked by a PasswordTransformationMethod. The eye toggle removes it,
		// leaving null.
		assertTrue(pinValue.getTransformationMethod() instanceof PasswordTransformationMethod);
		pin.findViewById(R.id.hidden).performClick();
		assertNull(pinValue.getTransformationMethod());

		// Tapping a row copies its plain value, and the toast names the field without its star.
		pin.performClick();
		assertEquals("4321", clipboard());
		assertEquals("PIN copied to clipboard", toast());
		view.findViewById(R.id.notes).performClick();
		assertEquals("gold card", clipboard());
		assertEquals("Notes copied to clipboard", toast());
		view.findViewById(R.id.edit).performClick();
		// Edit passes the whole Entry as a serialized extra, not only its id.
		assertEquals(visa.getId(), ((Entry) started(EditEntry.class).getSerializableExtra("extra_entry")).getId());
		view.findViewById(R.id.cancel).performClick();
		assertTrue(view.isFinishing());
	}

	/**
	 * Opens the group, presses Add entry and starts the EditEntry intent that press recorded.
	 */
	private EditEntry addEntryScreen(final Group group) {
		start(ViewGroup.class, new Intent(app, ViewGroup.class).putExtra("extra_group_id", group.getId()))
				.findViewById(R.id.add_entry).performClick();
		return start(EditEntry.class, started(EditEntry.class));
	}

	/**
	 * Opens the entry's view, presses Edit and starts the EditEntry intent that press recorded.
	 */
	private EditEntry editEntryScreen(final Entry entry) {
		start(ViewEntry.class, new Intent(app, ViewEntry.class).putExtra("extra_entry_id", entry.getId()))
				.findViewById(R.id.edit).performClick();
		return start(EditEntry.class, started(EditEntry.class));
	}


	/**
	 * Reads the text of the first item of the primary clip on the clipboard.
	 */
	private String clipboard() {
		return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0)
				.getText().toString();
	}

	private static String text(final View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private static void type(final View view, final String text) {
		((TextView) view).setText(text);
	}
}
