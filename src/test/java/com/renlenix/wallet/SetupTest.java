/*
 * Walks the first-run flow under Robolectric: a launcher start of Welcome, the terms screen, and a
 * full new-wallet setup from password choice to Unlock. Each screen is started with the intent the
 * previous screen asked for, taken from `nextStarted`, so the tests follow the real route between
 * screens. The `is_setup` preference decides what Welcome does: while it is false, Welcome shows
 * its buttons; once it is true, Welcome forwards to Unlock and finishes, which both the first test
 * and the end of the wallet setup rely on.
 */
package com.renlenix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renlenix.wallet.activities.ChooseMasterPassword;
import com.renlenix.wallet.activities.ChooseOnlineSync;
import com.renlenix.wallet.activities.CreateDefaultGroups;
import com.renlenix.wallet.activities.CreateNewOrExistingWallet;
import com.renlenix.wallet.activities.SetupComplete;
import com.renlenix.wallet.activities.TermsAndConditions;
import com.renlenix.wallet.activities.Unlock;
import com.renlenix.wallet.activities.Welcome;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Group;
import com.renlenix.wallet.pojo.GroupField;
import com.renlenix.wallet.util.TopExceptionHandler;

import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SetupTest extends WalletTestCase {

	/** The launcher starts Welcome after WalletApplication; before setup it shows its buttons and stores salts, after it forwards to Unlock. */
	@Test
	public void startShowsWelcomeThenForwardsToUnlock() {
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Building Welcome from the launcher intent also brings up the application, so the session
		// and the crash handler checked below exist by this point.
		final Welcome welcome = Robolectric.buildActivity(Welcome.class, launcher).setup().get();
		assertTrue(RuntimeEnvironment.getApplication() instanceof WalletApplication);
		assertNotNull(WalletApplication.session);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof TopExceptionHandler);
		final TextView start = (TextView) welcome.findViewById(R.id.start);
		assertEquals(View.VISIBLE, start.getVisibility());
		assertEquals("Get started", start.getText().toString());
		assertEquals("Terms and conditions", ((TextView) welcome.findViewById(R.id.terms)).getText().toString());
		// Before setup, Welcome has already stored the algorithm flag and both salts in
		// preferences, and it starts no other screen.
		assertTrue(prefs().getBoolean("new_encryption_algorithm", false));
		assertNotNull(prefs().getString("password_salt", null));
		assertNotNull(prefs().getString("encryption_salt", null));
		assertEquals(null, nextStarted());

		// Setting this flag alone makes a fresh Welcome forward to Unlock and finish.
		prefs().edit().putBoolean("is_setup", true).commit();
		final Welcome again = Robolectric.buildActivity(Welcome.class, launcher).setup().get();
		assertEquals(Unlock.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	/** Welcome's Terms opens TermsAndConditions showing assets/terms.txt. */
	@Test
	public void termsShowTheTermsText() throws Exception {
		start(Welcome.class).findViewById(R.id.terms).performClick();
		final Intent intent = nextStarted();
		assertEquals(TermsAndConditions.class.getName(), intent.getComponent().getClassName());
		final TermsAndConditions terms = start(TermsAndConditions.class, intent);
		// Carriage returns are stripped from the asset so that its line endings match the text
		// shown in the view.
		final String expected = IOUtils.toString(app.getAssets().open("terms.txt"), "UTF-8").replace("\r", "");
		assertEquals(expected, ((TextView) terms.findViewById(R.id.terms)).getText().toString());
		assertTrue(expected.startsWith("Terms and Conditions"));
	}

	/** A new wallet through every setup screen: password checks, 19 default groups, skip sync, complete, then Unlock. */
	@Test
	public void createNewWallet() throws Exception {
		start(Welcome.class).findViewById(R.id.start).performClick();
		start(CreateNewOrExistingWallet.class, nextStarted()).findViewById(R.id.new_wallet).performClick();
		final ChooseMasterPassword choose = start(ChooseMasterPassword.class, nextStarted());
		// A 3-character password fails the minimum of 4, and mismatched entries fail next; neither
		// attempt starts a screen.
		typePassword(choose, "abc", "abc");
		assertEquals("Password must be at least 4 characters", toast());
		typePassword(choose, "abcd", "abce");
		assertEquals("Passwords do not match", toast());
		assertEquals(null, nextStarted());
		typePassword(choose, PASSWORD, PASSWORD);
		final Intent toGroups = nextStarted();
		assertEquals(CreateDefaultGroups.class.getName(), toGroups.getComponent().getClassName());

		final CreateDefaultGroups create = start(CreateDefaultGroups.class, toGroups);
		// The groups are created in the background, and the screen finishes itself when done, so
		// the test waits for that.
		waitFor(create::isFinishing);
		final Intent toSync = nextStarted();
		assertEquals(ChooseOnlineSync.class.getName(), toSync.getComponent().getClassName());
		final String[] log = ((TextView) create.findViewById(R.id.log)).getText().toString().split("\n");
		// The log has 20 lines for 19 groups, with the first group on the second line (index 1).
		assertEquals(20, log.length);
		assertEquals("Bank Accounts", log[1]);
		final List<Group> groups = new DatabaseAdapter(app).getAllGroups(true);
		assertEquals(19, groups.size());
		final Group bank = groups.stream().filter(g -> g.getTitle().equals("Bank Accounts")).findFirst().get();
		assertEquals("icon05", bank.getIcon());
		final List<GroupField> fields = new DatabaseAdapter(app).getGroupFields(bank.getId());
		assertEquals(3, fields.size());
		assertTrue(fields.stream().anyMatch(f -> f.getTitle().equals("PIN") && f.isHidden()));
		assertTrue(fields.stream().anyMatch(f -> f.getTitle().equals("Account Number") && !f.isHidden()));

		start(ChooseOnlineSync.class, toSync).findViewById(R.id.skip).performClick();
		final Intent toComplete = nextStarted();
		assertEquals(SetupComplete.class.getName(), toComplete.getComponent().getClassName());
		start(SetupComplete.class, toComplete).findViewById(R.id.complete_setup).performClick();
		// Completing setup sets `is_setup` and returns to Welcome, which now forwards to Unlock.
		assertTrue(prefs().getBoolean("is_setup", false));
		final Intent toWelcome = nextStarted();
		assertEquals(Welcome.class.getName(), toWelcome.getComponent().getClassName());
		start(Welcome.class, toWelcome);
		assertEquals(Unlock.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(WalletApplication.session.logIn(PASSWORD));
	}

	/**
	 * Fills both password boxes and presses Next; the caller checks the result through the toast
	 * or the next started intent.
	 */
	private static void typePassword(final ChooseMasterPassword screen, final String password, final String repeat) {
		((EditText) screen.findViewById(R.id.password)).setText(password);
		((EditText) screen.findViewById(R.id.repeat)).setText(repeat);
		screen.findViewById(R.id.next).performClick();
	}
}
