/*
 * Tests the master password change and the upgrade of an old-algorithm wallet, both of which
 * re-encrypt every stored record under a progress bar and must then leave the same data readable.
 * ChangeMasterPassword.reencrypting is a static flag that the screen and Session both read: while
 * it is set, Back is refused and logout does nothing; WalletTestCase clears it before each test.
 * Each background run is awaited through waitFor on the screen finishing, which also lets its
 * progress updates reach the bar. assertWalletReads is the shared proof afterwards: it reads back
 * every value through DatabaseAdapter, which only works if decryption with the new keys succeeds.
 */
package com.renlenix.wallet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.WalletTestCase;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Entry;
import com.renlenix.wallet.pojo.Field;
import com.renlenix.wallet.pojo.Group;
import com.renlenix.wallet.util.security.Session;

import java.util.List;

import org.junit.Test;

public class ChangeMasterPasswordTest extends WalletTestCase {

	/** Settings -> ChangeMasterPassword checks, re-encrypts under the bar; then only the new password unlocks the same data. */
	@Test
	public void changeMasterPassword() throws Exception {
		createWallet(PASSWORD);
		// The leading asterisk makes PIN a hidden field, so both plain and hidden values are
		// re-encrypted and checked.
		addEntry(addGroup("Bank", "icon03", "Account", "*PIN"), "My bank", "branch", "12-34", "9876");
		start(Settings.class).findViewById(R.id.change_master_password).performClick();
		final Intent intent = nextStarted();
		assertEquals(ChangeMasterPassword.class.getName(), intent.getComponent().getClassName());
		final ChangeMasterPassword screen = start(ChangeMasterPassword.class, intent);

		// A three-letter password is refused as too short before anything is re-encrypted.
		type(screen, "abc", "abc");
		assertEquals(screen.getString(R.string.choose_master_password_too_short), toast());
		type(screen, "newpass1", "newpass2");
		assertEquals(screen.getString(R.string.choose_master_password_no_match), toast());
		type(screen, "newpass1", "newpass1");
		// Once both fields pass the checks, Next is hidden and the progress bar shows, so the
		// change cannot be started twice.
		assertEquals(View.GONE, screen.findViewById(R.id.next).getVisibility());
		final ProgressBar bar = (ProgressBar) screen.findViewById(R.id.progress_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The screen finishes only when the background re-encryption is done.
		waitFor(() -> screen.isFinishing());
		assertFalse(ChangeMasterPassword.reencrypting);
		// 1 group, 2 group fields, 1 entry, 2 fields
		assertEquals(6, bar.getMax());
		assertEquals(6, bar.getProgress());

		WalletApplication.session.logout(false);
		// The old password failing proves the stored password check was replaced, not just a
		// second one added.
		assertFalse(WalletApplication.session.logIn(PASSWORD));
		assertTrue(WalletApplication.session.logIn("newpass1"));
		assertWalletReads();
	}

	/** While re-encrypting, Back is refused with a toast and logout is postponed. */
	@Test
	public void backAndLogoutWaitForReencryption() throws Exception {
		createWallet(PASSWORD);
		final ChangeMasterPassword screen = start(ChangeMasterPassword.class);
		// Setting the flag by hand stands for a re-encryption in progress without running one.
		ChangeMasterPassword.reencrypting = true;
		// true means the key was consumed, so the screen stays open.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(screen.getString(R.string.change_master_password_reencrypting), toast());
		WalletApplication.session.logout(false);
		// Logout is ignored while the flag is set, so keys in use by the re-encryption stay
		// available.
		assertTrue(WalletApplication.session.isLoggedIn());

		ChangeMasterPassword.reencrypting = false;
		// With the flag cleared the same call now logs out.
		WalletApplication.session.logout(false);
		assertFalse(WalletApplication.session.isLoggedIn());
	}

	/** An old-algorithm wallet opening Groups runs Maintenance: new algorithm and salts, data and password still work. */
	@Test
	public void maintenanceUpgradesOldWallet() throws Exception {
		// The old algorithm flag with no salts stored gives a wallet as older installs left it;
		// setPassword and logIn below then work under the old scheme.
		prefs().edit().putBoolean(Session.PREFERENCE_NEW_ENCRYPTION_ALGORITHM, false).putBoolean("is_setup", true)
				.commit();
		WalletApplication.session.setPassword(PASSWORD);
		assertTrue(WalletApplication.session.logIn(PASSWORD));
		addEntry(addGroup("Bank", "icon03", "Account", "*PIN"), "My bank", "branch", "12-34", "9876");
		// The old hash is kept to prove Maintenance rewrote it under the new algorithm and salts.
		final String oldHash = prefs().getString(Session.PREFERENCE_PASSWORD_HASH, null);

		// Groups sends an old-algorithm wallet to Maintenance instead of showing it.
		start(Groups.class);
		final Intent intent = nextStarted();
		assertEquals(Maintenance.class.getName(), intent.getComponent().getClassName());
		final Maintenance maintenance = start(Maintenance.class, intent);
		waitFor(() -> maintenance.isFinishing());
		final ProgressBar bar = (ProgressBar) maintenance.findViewById(R.id.progress);
		// Six again: one group, two group fields, one entry and two fields, all re-encrypted.
		assertEquals(6, bar.getMax());
		assertEquals(6, bar.getProgress());

		assertTrue(prefs().getBoolean(Session.PREFERENCE_NEW_ENCRYPTION_ALGORITHM, false));
		assertTrue(prefs().contains(Session.PREFERENCE_PASSWORD_SALT));
		assertTrue(prefs().contains(Session.PREFERENCE_ENCRYPTION_SALT));
		// The same password yields a different stored hash once the new algorithm and fresh salts
		// are in use.
		assertNotEquals(oldHash, prefs().getString(Session.PREFERENCE_PASSWORD_HASH, null));
		WalletApplication.session.logout(false);
		assertTrue(WalletApplication.session.logIn(PASSWORD));
		assertWalletReads();
	}

	private void type(final ChangeMasterPassword screen, final String password, final String repeat) {
		((EditText) screen.findViewById(R.id.password)).setText(password);
		((EditText) screen.findViewById(R.id.repeat)).setText(repeat);
		// Validation toasts are shown directly by the click, so callers read them with no waitFor.
		screen.findViewById(R.id.next).performClick();
	}

	private void assertWalletReads() throws Exception {
		final DatabaseAdapter dba = new DatabaseAdapter(app);
		final List<Group> groups = dba.getAllGroups(false);
		// Exactly one group proves the run neither lost nor duplicated a group.
		assertEquals(1, groups.size());
		assertEquals("Bank", groups.get(0).getTitle());
		final Entry entry = dba.getAllEntries(groups.get(0).getId()).get(0);
		assertEquals("My bank", entry.getTitle());
		assertEquals("branch", entry.getNotes());
		final List<Field> fields = dba.getEntryFields(entry.getId(), true);
		// Fields come back in the order the group fields were added, so index 0 is Account and
		// index 1 the hidden PIN.
		assertEquals("Account=12-34", fields.get(0).getTitle() + "=" + fields.get(0).getValue());
		assertEquals("PIN=9876", fields.get(1).getTitle() + "=" + fields.get(1).getValue());
		// Two group fields remain, so none was dropped or copied during re-encryption.
		assertEquals(2, dba.getGroupFields(groups.get(0).getId()).size());
	}
}
