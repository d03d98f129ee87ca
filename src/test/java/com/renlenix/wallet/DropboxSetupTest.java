/*
 * Drives, in Robolectric, the setup paths that take a wallet from Dropbox. installAPushes plays a
 * first install that pushes a wallet with the group Bank under remote1 as version 1.
 * freshInstallInSetup then plays a second install with its own password and the group Mail, still
 * in setup. Each test presses the alert dialogs in the order they appear, waiting for each new one
 * with dialogAfter. It then checks the next screen started, the stored version, the sync flag and
 * which groups remain.
 */
package com.renlenix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.renlenix.wallet.activities.ChooseOnlineSync;
import com.renlenix.wallet.activities.CreateNewOrExistingWallet;
import com.renlenix.wallet.activities.ExistingDropboxAccount;
import com.renlenix.wallet.activities.ImportDropboxWallet;
import com.renlenix.wallet.activities.SetupComplete;
import com.renlenix.wallet.client.DropboxManager;
import com.renlenix.wallet.util.security.Session;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class DropboxSetupTest extends WalletTestCase {

	/** ChooseOnlineSync "existing" signs in, finds the Dropbox wallet, Use it with its password replaces the local data -> SetupComplete. */
	@Test
	public void existingAccountUsesDropboxWallet() throws Exception {
		// The order matters: install A must push before install B starts, so Dropbox already holds
		// a wallet when B looks for one.
		installAPushes();
		freshInstallInSetup();
		start(ChooseOnlineSync.class).findViewById(R.id.existing_account).performClick();
		// Starting the activity with the intent the click produced gives it the same extras the
		// real flow would.
		final ExistingDropboxAccount existing = start(ExistingDropboxAccount.class, nextStarted());
		assertTrue(DropboxManager.getInstance(app).isOnlineSyncSetup());
		// The first dialog reports the found wallet, and its positive button chooses to use it.
		press(dialogAfter(null), AlertDialog.BUTTON_POSITIVE);
		password(dialogAfter(null), "remote1");
		// After the password is accepted, one more positive press goes on to replace the local
		// data.
		press(dialogAfter(null), AlertDialog.BUTTON_POSITIVE);
		assertTrue(existing.isFinishing());
		assertEquals(SetupComplete.class.getName(), nextStarted().getComponent().getClassName());
		// The local wallet is now the remote one: remote1 opens it and only Bank is listed, Mail
		// is gone.
		assertTrue(WalletApplication.session.logIn("remote1"));
		assertEquals(List.of("Bank"), groupTitles());
	}

	/** No wallet on Dropbox -> SetupComplete; "New account" opens Dropbox's sign-up page. */
	@Test
	public void existingAccountWithoutWalletAndNewAccount() throws Exception {
		freshInstallInSetup();
		final ChooseOnlineSync choose = start(ChooseOnlineSync.class);
		choose.findViewById(R.id.existing_account).performClick();
		start(ExistingDropboxAccount.class, nextStarted());
		// Nothing was pushed, so no wallet is found. The answer comes later, so the test waits
		// until SetupComplete is the next screen.
		waitFor(() -> startedNext(SetupComplete.class));
		choose.findViewById(R.id.new_account).performClick();
		// New account opens a web page through ACTION_VIEW rather than an activity of the app.
		final Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.dropbox.com/login?cont=https%3A%2F%2Fwww.dropbox.com%2Fhome#register",
				view.getDataString());
	}

	/** A found wallet with a wrong password -> toast and close; overwrite Dropbox -> version remote + 1, SetupComplete; cancel -> close. */
	@Test
	public void existingAccountOtherChoices() throws Exception {
		installAPushes();
		freshInstallInSetup();
		ExistingDropboxAccount existing = start(ExistingDropboxAccount.class);
		press(dialogAfter(null), AlertDialog.BUTTON_POSITIVE);
		password(dialogAfter(null), "wrong12");
		// With a wrong password the screen shows a toast and closes, and the local group Mail
		// stays.
		assertEquals(app.getString(R.string.existing_dropbox_wallet_password_wrong), toast());
		assertTrue(existing.isFinishing());
		assertEquals(List.of("Mail"), groupTitles());

		// The dialog left over from the last run is kept, so dialogAfter waits for the new
		// screen's dialog instead of returning the old one.
		Dialog previous = ShadowAlertDialog.getLatestAlertDialog();
		existing = start(ExistingDropboxAccount.class);
		// The neutral button chooses to overwrite Dropbox, and the positive one confirms. The
		// stored version becomes remote 1 + 1 = 2.
		press(dialogAfter(previous), AlertDialog.BUTTON_NEUTRAL);
		press(dialogAfter(previous), AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, prefs().getInt(Session.PREFERENCE_VERSION, 0));
		assertEquals(SetupComplete.class.getName(), nextStarted().getComponent().getClassName());

		previous = ShadowAlertDialog.getLatestAlertDialog();
		existing = start(ExistingDropboxAccount.class);
		// The negative button closes the screen and leaves the local groups unchanged.
		press(dialogAfter(previous), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(existing.isFinishing());
		assertEquals(List.of("Mail"), groupTitles());
	}

	/** CreateNewOrExistingWallet "Dropbox" finds the wallet; its password saves it -> SetupComplete, and that password unlocks it. */
	@Test
	public void importDropboxWallet() throws Exception {
		installAPushes();
		freshInstall();
		start(CreateNewOrExistingWallet.class).findViewById(R.id.existing_dropbox_wallet).performClick();
		final ImportDropboxWallet importing = start(ImportDropboxWallet.class, nextStarted());
		// On this path only the password dialog appears, with no choice dialog before it.
		password(dialogAfter(null), "remote1");
		assertTrue(importing.isFinishing());
		assertEquals(SetupComplete.class.getName(), nextStarted().getComponent().getClassName());
		// The version stays at the remote 1, unlike the overwrite path, which raises it.
		assertEquals(1, prefs().getInt(Session.PREFERENCE_VERSION, 0));
		assertTrue(WalletApplication.session.logIn("remote1"));
		assertEquals(List.of("Bank"), groupTitles());
	}

	/** No wallet -> toast and close; wrong password -> toast, sync off, close; cancel -> sync off, close. */
	@Test
	public void importDropboxWalletRefused() throws Exception {
		// The first block runs before any wallet is pushed, so the screen finds none and closes
		// with a toast.
		ImportDropboxWallet importing = start(ImportDropboxWallet.class);
		waitFor(() -> app.getString(R.string.import_dropbox_wallet_no_wallet_found).equals(toast()));
		assertTrue(importing.isFinishing());

		installAPushes();
		freshInstall();
		importing = start(ImportDropboxWallet.class);
		password(dialogAfter(null), "wrong12");
		assertEquals(app.getString(R.string.import_dropbox_wallet_wallet_password_wrong), toast());
		assertTrue(importing.isFinishing());
		// A refused password also turns Dropbox sync off.
		assertFalse(prefs().getBoolean(DropboxManager.PREFERENCE_DROPBOX_SYNC_ON, true));

		final Dialog previous = ShadowAlertDialog.getLatestAlertDialog();
		importing = start(ImportDropboxWallet.class);
		// Starting the screen again turns sync back on, so its later turning off is caused by the
		// cancel.
		assertTrue(prefs().getBoolean(DropboxManager.PREFERENCE_DROPBOX_SYNC_ON, false));
		press(dialogAfter(previous), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(importing.isFinishing());
		assertFalse(prefs().getBoolean(DropboxManager.PREFERENCE_DROPBOX_SYNC_ON, true));
		// Cancelling the import must not mark setup complete.
		assertFalse(prefs().getBoolean(SetupComplete.PREFERENCE_IS_SETUP, false));
	}


	/** Install A: a wallet with the group "Bank" under password remote1, pushed as version 1. */
	private void installAPushes() throws Exception {
		createWallet("remote1");
		awaitSync();
		linkDropbox();
		addGroup("Bank", "icon01");
		WalletApplication.session.pushSync();
		waitFor(() -> prefs().getInt(Session.PREFERENCE_VERSION, 0) == 1);
		awaitSync();
	}

	/** Install B in setup: master password local12 chosen, the group "Mail" saved, not set up yet. */
	private void freshInstallInSetup() throws Exception {
		freshInstall();
		createWallet("local12");
		awaitSync();
		prefs().edit().putBoolean(SetupComplete.PREFERENCE_IS_SETUP, false).commit();
		addGroup("Mail", "icon02");
	}

	/**
	 * Condition for waitFor: true only once an intent was started and it targets the given class.
	 * A null intent counts as false.
	 */
	private boolean startedNext(final Class<?> activityClass) {
		final Intent next = nextStarted();
		return (next != null) && next.getComponent().getClassName().equals(activityClass.getName());
	}

	/**
	 * Waits for a dialog that is a different object from previous and is showing. A null previous
	 * accepts any showing dialog.
	 */
	private static AlertDialog dialogAfter(final Dialog previous) throws InterruptedException {
		waitFor(() -> (ShadowAlertDialog.getLatestAlertDialog() != previous)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(final AlertDialog dialog, final int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs the work the click posted before the next dialog or
		// assertion is checked.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Types the password into the dialog's own field, then presses the positive button.
	 */
	private static void password(final AlertDialog dialog, final String password) {
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

}
