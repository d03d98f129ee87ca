package com.renlenix.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.renlenix.wallet.activities.Groups;
import com.renlenix.wallet.activities.NewerWalletFound;
import com.renlenix.wallet.activities.SetupComplete;
import com.renlenix.wallet.activities.Settings;
import com.renlenix.wallet.activities.Welcome;
import com.renlenix.wallet.client.DropboxManager;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Wallet;
import com.renlenix.wallet.util.security.CryptoFactory;
import com.renlenix.wallet.util.security.ICrypto;
import com.renlenix.wallet.util.security.Session;
import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

public class SyncTest extends WalletTestCase {

	/** Settings "Sync now" says sync is not set up; once set up it pushes the changed wallet (wallet.db, hash.txt, version 1). */
	@Test
	public void settingsSyncPushesChangedWallet() throws Exception {
		createWallet(PASSWORD);
		awaitSync();
		addGroup("Bank", "icon01");
		final Settings settings = start(Settings.class);
		settings.findViewById(R.id.sync).performClick();
		assertEquals(app.getString(R.string.settings_sync_not_setup), toast());
		linkDropbox();
		settings.findViewById(R.id.sync).performClick();
		waitFor(() -> prefs().getInt(Session.PREFERENCE_VERSION, 0) == 1);
		assertArrayEquals(new DatabaseAdapter(app).getDatabase(app), Files.readAllBytes(remote("wallet.db").toPath()));
		assertTrue(Files.readString(remote("hash.txt").toPath()).contains("version=1\n"));
		assertFalse(DatabaseAdapter.modified);
	}

	/** Login pulls; only a strictly higher Dropbox version raises the newer-wallet notification, carrying the wallet. */
	@Test
	public void loginPullNotifiesOnlyHigherVersion() throws Exception {
		createWallet(PASSWORD);
		awaitSync();
		linkDropbox();
		addGroup("Bank", "icon01");
		WalletApplication.session.pushSync();
		waitFor(() -> prefs().getInt(Session.PREFERENCE_VERSION, 0) == 1);
		for (final int local : new int[] { 1, 2 }) {
			prefs().edit().putInt(Session.PREFERENCE_VERSION, local).commit();
			assertTrue(WalletApplication.session.logIn(PASSWORD));
			awaitSync();
			assertEquals(0, notifications().size());
		}
		prefs().edit().putInt(Session.PREFERENCE_VERSION, 0).commit();
		assertTrue(WalletApplication.session.logIn(PASSWORD));
		awaitSync();
		final Intent intent = shadowOf(notifications().getNotification(2).contentIntent).getSavedIntent();
		assertEquals(NewerWalletFound.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, ((Wallet) intent.getSerializableExtra(NewerWalletFound.EXTRA_WALLET)).getVersion());
	}

	/** SetupComplete "complete" pushes a changed wallet; no push when unchanged or when sync is not set up. */
	@Test
	public void pushOnlyWhenModifiedAndSetUp() throws Exception {
		createWallet(PASSWORD);
		awaitSync();
		linkDropbox();
		addGroup("Bank", "icon01");
		final SetupComplete setupComplete = start(SetupComplete.class);
		setupComplete.findViewById(R.id.complete_setup).performClick();
		assertEquals(Welcome.class.getName(), nextStarted().getComponent().getClassName());
		waitFor(() -> prefs().getInt(Session.PREFERENCE_VERSION, 0) == 1);
		assertTrue(remote("wallet.db").isFile());

		setupComplete.findViewById(R.id.complete_setup).performClick();
		awaitSync();
		assertEquals(1, prefs().getInt(Session.PREFERENCE_VERSION, 0));

		addGroup("Mail", "icon02");
		DropboxManager.getInstance(app).reset();
		setupComplete.findViewById(R.id.complete_setup).performClick();
		awaitSync();
		assertEquals(1, prefs().getInt(Session.PREFERENCE_VERSION, 0));
		assertTrue(DatabaseAdapter.modified);
		assertTrue(Files.readString(remote("hash.txt").toPath()).contains("version=1\n"));
	}

	/** A token pair Dropbox did not issue fails the login pull: keys dropped, sync flag kept, error notification; Groups signs in again. */
	@Test
	public void unlinkedAccountKeysDropped() throws Exception {
		prefs().edit().putString(DropboxManager.PREFERENCE_APP_KEY, "gone")
				.putString(DropboxManager.PREFERENCE_APP_SECRET, "gone")
				.putBoolean(DropboxManager.PREFERENCE_DROPBOX_SYNC_ON, true).commit();
		createWallet(PASSWORD);
		awaitSync();
		assertNull(prefs().getString(DropboxManager.PREFERENCE_APP_KEY, null));
		assertNull(prefs().getString(DropboxManager.PREFERENCE_APP_SECRET, null));
		assertTrue(prefs().getBoolean(DropboxManager.PREFERENCE_DROPBOX_SYNC_ON, false));
		assertTrue(DropboxManager.getInstance(app).requiresAuthentication());
		assertNotNull(notifications().getNotification(3));

		start(Groups.class);
		assertTrue(DropboxManager.getInstance(app).isOnlineSyncSetup());

		// Access revoked: the push of a change fails; after signing in again, a lock with nothing
		// changed since still pushes it.
		Files.delete(new File(DropboxAPI.folder(), "tokens").toPath());
		addGroup("Bank", "icon01");
		WalletApplication.session.pushSync();
		awaitSync();
		assertTrue(DropboxManager.getInstance(app).requiresAuthentication());
		start(Groups.class);
		WalletApplication.session.pushSync();
		waitFor(() -> prefs().getInt(Session.PREFERENCE_VERSION, 0) == 1);
		assertTrue(Files.readString(remote("hash.txt").toPath()).contains("version=1\n"));
	}

	/** The notification opens NewerWalletFound; Use with the same password replaces the local data and stores the version. */
	@Test
	public void newerWalletUsedWithSamePassword() throws Exception {
		final NewerWalletFound found = start(NewerWalletFound.class, newerWalletIntent(PASSWORD));
		found.findViewById(R.id.use).performClick();
		assertEquals(app.getString(R.string.newer_wallet_found_wallet_updated), toast());
		assertTrue(found.isFinishing());
		assertEquals(1, prefs().getInt(Session.PREFERENCE_VERSION, 0));
		assertEquals(List.of("Bank"), groupTitles());
	}

	/** A wallet from another setup (other password and salts) asks for its password: wrong -> toast and stay; right -> local data replaced, that password unlocks. */
	@Test
	public void newerWalletWithOtherPassword() throws Exception {
		final NewerWalletFound found = start(NewerWalletFound.class, newerWalletIntent("other12"));
		found.findViewById(R.id.use).performClick();
		password("wrong12");
		assertEquals(app.getString(R.string.newer_wallet_found_wallet_password_wrong), toast());
		assertFalse(found.isFinishing());
		found.findViewById(R.id.use).performClick();
		password("other12");
		assertEquals(app.getString(R.string.newer_wallet_found_wallet_updated), toast());
		assertTrue(WalletApplication.session.logIn("other12"));
		assertEquals(List.of("Bank"), groupTitles());
	}

	/** Discard keeps the local data and stores the version remote + 1, marked for the next push. */
	@Test
	public void newerWalletDiscarded() throws Exception {
		final NewerWalletFound found = start(NewerWalletFound.class, newerWalletIntent(PASSWORD));
		found.findViewById(R.id.discard).performClick();
		assertEquals(app.getString(R.string.newer_wallet_found_wallet_discarded), toast());
		assertEquals(2, prefs().getInt(Session.PREFERENCE_VERSION, 0));
		assertTrue(DatabaseAdapter.modified);
		assertEquals(List.of("Mail"), groupTitles());
	}


	/**
	 * Another install pushed version 1 holding "Bank" under the given password, with salts of its
	 * own unless the password is this install's; this one, at version 0 holding "Mail", logs in:
	 * the newer-wallet notification's intent.
	 */
	private Intent newerWalletIntent(final String remotePassword) throws Exception {
		createWallet(PASSWORD);
		awaitSync();
		linkDropbox();
		final String passwordSalt = prefs().getString(Session.PREFERENCE_PASSWORD_SALT, null);
		final String encryptionSalt = prefs().getString(Session.PREFERENCE_ENCRYPTION_SALT, null);
		if (!PASSWORD.equals(remotePassword)) {
			final ICrypto crypto = CryptoFactory.getInstance(true);
			prefs().edit().putString(Session.PREFERENCE_PASSWORD_SALT, crypto.generateSalt())
					.putString(Session.PREFERENCE_ENCRYPTION_SALT, crypto.generateSalt()).commit();
		}
		WalletApplication.session.setPassword(remotePassword);
		addGroup("Bank", "icon01");
		DropboxManager.getInstance(app).saveWallet(WalletApplication.session.getWallet());
		prefs().edit().putString(Session.PREFERENCE_PASSWORD_SALT, passwordSalt)
				.putString(Session.PREFERENCE_ENCRYPTION_SALT, encryptionSalt).commit();
		WalletApplication.session.setPassword(PASSWORD);
		new DatabaseAdapter(app).clearData();
		addGroup("Mail", "icon02");
		assertTrue(WalletApplication.session.logIn(PASSWORD));
		awaitSync();
		return shadowOf(notifications().getNotification(2).contentIntent).getSavedIntent();
	}


	private static File remote(final String name) {
		return new File(new File(DropboxAPI.folder(), "SecureWallet"), name);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static void password(final String password) {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

}
