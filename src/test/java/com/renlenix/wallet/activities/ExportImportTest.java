/*
 * Covers moving wallets out of and into the app: the Export screen writing XML, CSV and SQLite
 * files to external storage, the first-run import from storage for each file type, and the
 * ExporterImporter and Wallet rules beneath them. Screen tests build and export a wallet first,
 * then call freshInstall so the import runs as on another install while the files stay in storage.
 * XML and CSV imports go through ImportChooseMasterPassword for a new password; it is started for
 * a result that the test hands back itself. An SQLite wallet instead asks, in a dialog, for the
 * password it was exported with. The private helpers at the end drive these screens one step at a
 * time.
 */
package com.renlenix.wallet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.WalletTestCase;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Entry;
import com.renlenix.wallet.pojo.Field;
import com.renlenix.wallet.pojo.Group;
import com.renlenix.wallet.pojo.Wallet;
import com.renlenix.wallet.util.ExporterImporter;
import com.renlenix.wallet.util.ExporterImporter.ExportType;
import com.renlenix.wallet.util.WalletFileNotFoundException;
import com.renlenix.wallet.util.security.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class ExportImportTest extends WalletTestCase {
	private static final String KEEPASS_HEADER = "\"Account\",\"Login Name\",\"Password\",\"Web Site\",\"Comments\"\n";

	/** Settings -> Export lists storage (parent, folders, files), refuses an empty name and writes XML, CSV and SQLite. */
	@Test
	public void exportEachType() throws Exception {
		createWallet(PASSWORD);
		addEntry(addGroup("Bank", "icon03", "Account", "*PIN"), "My bank", "branch", "12-34", "9876");
		final File sdcard = Environment.getExternalStorageDirectory();
		// A file and a folder give the listing something to order.
		FileUtils.writeStringToFile(new File(sdcard, "a.txt"), "x", "UTF-8");
		new File(sdcard, "z").mkdirs();
		start(Settings.class).findViewById(R.id.export_wallet).performClick();
		final Intent intent = nextStarted();

		AlertDialog shown = null;
		for (int type = 0; type < 3; type++) {
			final Export export = start(Export.class, intent);
			if (type == 0) {
				assertEquals(sdcard.getAbsolutePath(), ((TextView) export.findViewById(R.id.export_path)).getText().toString());
				// Item 0 is the parent folder for going up; the folder z comes before the file
				// a.txt although a sorts first, so folders are listed before files.
				assertEquals(sdcard.getParentFile(), export.getListAdapter().getItem(0));
				assertEquals("z", ((File) export.getListAdapter().getItem(1)).getName());
				assertEquals("a.txt", ((File) export.getListAdapter().getItem(2)).getName());
				export.findViewById(R.id.export_button).performClick();
				// An empty name is refused before anything is written.
				assertEquals(export.getString(R.string.export_enter_filename), toast());
			}
			((Spinner) export.findViewById(R.id.export_type)).setSelection(type);
			ShadowLooper.idleMainLooper();
			((EditText) export.findViewById(R.id.export_filename)).setText(" mywallet ");
			export.findViewById(R.id.export_button).performClick();
			final AlertDialog previous = shown;
			// Each export ends by showing a new dialog, and the export runs in the background, so
			// the loop waits until the latest dialog differs from the previous one.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
			shown = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shown.isShowing());
			// Confirming the dialog closes the screen, which is why a new Export is built from the
			// same intent on each pass.
			shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(export.isFinishing());
		}

		final String xml = FileUtils.readFileToString(new File(sdcard, "mywallet.xml"), "UTF-8");
		assertTrue(xml, xml.contains("<group title=\"Bank\" icon=\"icon03\">"));
		final List<String> csv = FileUtils.readLines(new File(sdcard, "mywallet.csv"), "UTF-8");
		assertEquals("Bank,My bank,branch,Account,12-34,PIN,9876", csv.get(1));
		// getDbWallet reads the database file together with its meta file, whose hash must match
		// this install's stored password hash.
		final Wallet wallet = new ExporterImporter(app).getDbWallet(sdcard.getPath(), "mywallet.db");
		assertEquals(prefs().getString(Session.PREFERENCE_PASSWORD_HASH, null), wallet.getHash());
		assertTrue(wallet.getDatabase().length > 0);
	}

	/** Fresh app, SD card import: type filter, file pick, empty and missing names, XML then KeePass CSV -> password -> saved -> SetupComplete. */
	@Test
	public void importXmlAndKeePass() throws Exception {
		createWallet(PASSWORD);
		addEntry(addGroup("Bank", "icon03", "Account", "*PIN"), "My bank", "branch", "12-34", "9876");
		final File sdcard = Environment.getExternalStorageDirectory();
		// The name w becomes w.xml in storage.
		new ExporterImporter(app).exportWallet(ExportType.XML, sdcard.getPath(), "w");
		FileUtils.writeStringToFile(new File(sdcard, "k.csv"),
				KEEPASS_HEADER + "\"Mail\",\"me\",\"pw1\",\"http://mail\",\"old\"\n", "UTF-8");
		freshInstall();

		final ImportSdcardWallet screen = openImport();
		// Two items: the parent folder and w.xml; k.csv is left out while the type is XML.
		assertEquals(2, screen.getListAdapter().getCount());
		assertEquals("w.xml", ((File) screen.getListAdapter().getItem(1)).getName());
		click(screen, 1);
		// Picking a file from the list fills in the name field.
		assertEquals("w.xml", ((EditText) screen.findViewById(R.id.import_filename)).getText().toString());
		importFile(screen, "");
		assertEquals(screen.getString(R.string.import_enter_filename), toast());
		importFile(screen, "nope.xml");
		// The missing file's name is appended to the message after a space.
		assertEquals(screen.getString(R.string.import_file_not_found) + " nope.xml", toast());

		importFile(screen, "w.xml");
		// The XML import asks for a new master password and then moves on to SetupComplete.
		choosePassword(screen);
		((Spinner) screen.findViewById(R.id.import_type)).setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals(2, screen.getListAdapter().getCount());
		click(screen, 1);
		importFile(screen, null);
		choosePassword(screen);

		final DatabaseAdapter dba = new DatabaseAdapter(app);
		final List<Group> groups = dba.getAllGroups(true);
		assertEquals("Bank", groups.get(0).getTitle());
		// The CSV import adds a second group instead of replacing the wallet just imported from
		// XML.
		assertEquals("KeePass", groups.get(1).getTitle());
		assertEquals("My bank [Account=12-34, PIN=9876]", describe(dba, groups.get(0)));
		// The last column, old, goes to the notes and is not listed among the fields.
		assertEquals("Mail [Login Name=me, Password=pw1, Web Site=http://mail]", describe(dba, groups.get(1)));
		// One group field is made for each of the three field columns of the header.
		assertEquals(3, dba.getGroupFields(groups.get(1).getId()).size());
	}

	/** An SQLite wallet exported by another install: wrong password -> toast; right -> its salts saved, SetupComplete, it unlocks. */
	@Test
	public void importSqliteWallet() throws Exception {
		createWallet("walletpw");
		addGroup("Bank", "icon03", "Account");
		final File sdcard = Environment.getExternalStorageDirectory();
		// The name wallet becomes wallet.db, written next to its meta file.
		new ExporterImporter(app).exportWallet(ExportType.SQLITE, sdcard.getPath(), "wallet");
		// The exporting install's salt is kept to show the import copies it back.
		final String salt = prefs().getString(Session.PREFERENCE_ENCRYPTION_SALT, null);
		freshInstall();

		final ImportSdcardWallet screen = openImport();
		((Spinner) screen.findViewById(R.id.import_type)).setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(2, screen.getListAdapter().getCount());
		click(screen, 1);
		importFile(screen, null);
		// An SQLite wallet is not given a new password; its own password is asked for in a dialog.
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.password)).setText("wrongpw");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(screen.getString(R.string.import_wallet_password_wrong), toast());
		// A wrong password starts nothing, so the user can try again.
		assertNull(nextStarted());

		importFile(screen, null);
		((EditText) dialog.findViewById(R.id.password)).setText("walletpw");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(SetupComplete.class.getName(), nextStarted().getComponent().getClassName());
		// The file's salts are saved, since the wallet's data is encrypted with them and cannot be
		// read otherwise.
		assertEquals(salt, prefs().getString(Session.PREFERENCE_ENCRYPTION_SALT, null));
		WalletApplication.session.logout(false);
		// After the import the exporting install's password unlocks this install.
		assertTrue(WalletApplication.session.logIn("walletpw"));
		assertEquals("Bank", new DatabaseAdapter(app).getAllGroups(false).get(0).getTitle());
	}

	/** Rule: each get*Wallet throws WalletFileNotFoundException naming the missing file; getDbWallet also needs hash.txt. */
	@Test
	public void missingFiles() throws Exception {
		final String path = temp.getRoot().getPath();
		final ExporterImporter importer = new ExporterImporter(app);
		// The temporary folder is still empty, so each call meets a missing file.
		assertMissing("a.xml", () -> importer.getXmlWallet(path, "a.xml"));
		assertMissing("a.csv", () -> importer.getKeePassCsvWallet(path, "a.csv"));
		assertMissing("a.db", () -> importer.getDbWallet(path, "a.db"));
		FileUtils.writeStringToFile(new File(path, "a.db"), "db", "UTF-8");
		// With a.db present the exception now names hash.txt, the meta file an SQLite wallet also
		// needs.
		assertMissing("hash.txt", () -> importer.getDbWallet(path, "a.db"));
	}

	/** Rule: Wallet meta text round trip, and an old meta without salts keeps the old algorithm and no salts. */
	@Test
	public void walletMetaRoundTrip() {
		final byte[] db = { 1, 2 };
		// Built from the database bytes, hash, version, new-algorithm flag and the two salts.
		final Wallet wallet = new Wallet(db, "h/1=", 7, true, "ps", "es");
		// Building a Wallet from getMeta's text must give back the same meta, so nothing is lost
		// in the round trip.
		final Wallet read = new Wallet(db, wallet.getMeta());
		assertEquals(wallet.getMeta(), read.getMeta());
		assertEquals("h/1= 7 true ps", read.getHash() + " " + read.getVersion() + " " + read.isNewEncryption() + " "
				+ read.getPasswordSalt());
		// Meta text is key=value lines; this older form has no algorithm line and no salts.
		final Wallet old = new Wallet(db, "hash=abc\nversion=2\n");
		assertEquals("abc", old.getHash());
		assertEquals(2, old.getVersion());
		assertFalse(old.isNewEncryption());
		assertNull(old.getPasswordSalt());
		// Writing it again adds new_encryption=false and still writes no salt lines.
		assertEquals("hash=abc\nversion=2\nnew_encryption=false\n", old.getMeta());
	}

	/** Rule: KeePass CSV with a byte order mark, commas, escaped quotes and line breaks inside quoted values. */
	@Test
	public void keePassCsvQuoting() throws Exception {
		// The file starts with a byte order mark, which must not end up in the first column name;
		// inside quotes a backslash escapes the next character, so the file text p\"w,\\1 reads as
		// p"w,\1.
		FileUtils.writeStringToFile(new File(temp.getRoot(), "k.csv"), "\uFEFF" + KEEPASS_HEADER
				+ "\"Bank, main\",\"me\",\"p\\\"w,\\\\1\",\"\",\"line1\nline2\"\n", "UTF-8");
		final Entry entry = new ExporterImporter(app).getKeePassCsvWallet(temp.getRoot().getPath(), "k.csv").get(0)
				.getEntries().get(0);
		assertEquals("Bank, main", entry.getTitle());
		assertEquals("line1\nline2", entry.getNotes());
		// Field 1 is the Password column, which is imported as a hidden field.
		assertEquals("p\"w,\\1", entry.getFields().get(1).getValue());
		assertTrue(entry.getFields().get(1).isHidden());
		// The empty Web Site column gives an empty value rather than a missing field.
		assertEquals("", entry.getFields().get(2).getValue());
	}

	/** Rule: XML export then import keeps hidden flags of group fields and fields, notes with line breaks and tabs, and markup characters. */
	@Test
	public void xmlRoundTrip() throws Exception {
		createWallet(PASSWORD);
		// Title, notes and hidden value hold ampersands, angle brackets, quotes, a line break and
		// a tab, all of which the XML must escape and restore.
		addEntry(addGroup("A & B", "icon05", "User", "*Secret"), "<Site>", "one\ntwo\tthree \"q\"", "me", "s&<>'\"");
		final String path = temp.getRoot().getPath();
		final ExporterImporter exporter = new ExporterImporter(app);
		exporter.exportWallet(ExportType.XML, path, "x.xml");
		// get(0) is the only group the wallet holds.
		final Group group = exporter.getXmlWallet(path, "x.xml").get(0);
		assertEquals("A & B", group.getTitle());
		assertFalse(group.getGroupFields().get(0).isHidden());
		assertTrue(group.getGroupFields().get(1).isHidden());
		final Entry entry = group.getEntries().get(0);
		assertEquals("<Site>", entry.getTitle());
		assertEquals("one\ntwo\tthree \"q\"", entry.getNotes());
		final Field secret = entry.getFields().get(1);
		assertEquals("Secret", secret.getTitle());
		assertTrue(secret.isHidden());
		assertEquals("s&<>'\"", secret.getValue());
		assertFalse(entry.getFields().get(0).isHidden());
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so the get*Wallet calls can be passed
	 * as lambdas.
	 */
	private interface Call {
		void run() throws Exception;
	}

	private static void assertMissing(final String filename, final Call call) throws Exception {
		try {
			call.run();
			// fail throws an AssertionError, which the catch below does not catch, so a call that
			// returns normally fails the test.
			fail();
		} catch (final WalletFileNotFoundException e) {
			// The exception carries the name of the file that was missing, not the name asked for.
			assertEquals(filename, e.getFilename());
		}
	}


	/**
	 * Welcome Start -> CreateNewOrExistingWallet "SD card" -> ImportSdcardWallet.
	 */
	private ImportSdcardWallet openImport() {
		start(Welcome.class).findViewById(R.id.start).performClick();
		// Each step takes the intent the previous screen queued and builds the next screen from
		// it.
		start(CreateNewOrExistingWallet.class, nextStarted()).findViewById(R.id.existing_sdcard_wallet).performClick();
		final ImportSdcardWallet screen = start(ImportSdcardWallet.class, nextStarted());
		// Idling lets the screen finish listing storage before the caller reads the list.
		ShadowLooper.idleMainLooper();
		return screen;
	}

	private static void click(final ImportSdcardWallet screen, final int position) {
		final ListView list = screen.getListView();
		// Position 0 is the parent folder, so files start at position 1; the position is also
		// passed as the row id.
		list.performItemClick(null, position, position);
	}

	/**
	 * Types the name (null keeps the picked one) and presses Import.
	 */
	private static void importFile(final ImportSdcardWallet screen, final String name) {
		if (name != null) {
			((EditText) screen.findViewById(R.id.import_filename)).setText(name);
		}
		screen.findViewById(R.id.import_button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * ImportChooseMasterPassword, started for a result, gets a password; its result goes back to the import.
	 */
	private void choosePassword(final ImportSdcardWallet screen) {
		// The import starts the chooser for a result, so the intent is taken from that queue and
		// not from nextStarted.
		final Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(ImportChooseMasterPassword.class.getName(), intent.getComponent().getClassName());
		final ImportChooseMasterPassword chooser = start(ImportChooseMasterPassword.class, intent);
		((EditText) chooser.findViewById(R.id.password)).setText("newpw1");
		((EditText) chooser.findViewById(R.id.repeat)).setText("newpw1");
		chooser.findViewById(R.id.next).performClick();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// Robolectric does not route the chooser's result back by itself, so RESULT_OK is
		// delivered to the import screen here, which then saves the wallet and starts
		// SetupComplete.
		shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(SetupComplete.class.getName(), nextStarted().getComponent().getClassName());
	}

	private static String describe(final DatabaseAdapter dba, final Group group) throws Exception {
		final Entry entry = dba.getAllEntries(group.getId()).get(0);
		final List<String> fields = new ArrayList<String>();
		for (final Field field : dba.getEntryFields(entry.getId(), true)) {
			fields.add(field.getTitle() + "=" + field.getValue());
		}
		// The list's toString brackets and comma-separates the pairs, giving for example My bank
		// [Account=12-34, PIN=9876].
		return entry.getTitle() + " " + fields;
	}
}
