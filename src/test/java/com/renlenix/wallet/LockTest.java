package com.renlenix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.renlenix.wallet.activities.Groups;
import com.renlenix.wallet.activities.Settings;
import com.renlenix.wallet.activities.Unlock;
import com.renlenix.wallet.util.security.Session;
import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class LockTest extends WalletTestCase {

	/** Back on Groups opens the drawer, which locks: logged out, changed wallet pushed, Unlock started, Groups finished. */
	@Test
	public void drawerLocks() throws Exception {
		createWallet(PASSWORD);
		awaitSync();
		linkDropbox();
		addGroup("Bank", "icon01");
		final Groups groups = start(Groups.class);
		groups.onBackPressed();
		assertFalse(WalletApplication.session.isLoggedIn());
		assertUnlockStarted();
		assertTrue(groups.isFinishing());
		waitFor(() -> prefs().getInt(Session.PREFERENCE_VERSION, 0) == 1);
		assertTrue(new File(DropboxAPI.folder(), "SecureWallet/wallet.db").isFile());
	}

	/** No touch for lock_timeout minutes logs out and pushes, with Unlock when the app is in front; with another app in front only logs out. */
	@Test
	public void autoLock() throws Exception {
		prefs().edit().putString("lock_timeout", "1").commit();
		createWallet(PASSWORD);
		awaitSync();
		linkDropbox();
		addGroup("Bank", "icon01");
		final Groups groups = start(Groups.class);
		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		assertTrue(WalletApplication.session.isLoggedIn());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(WalletApplication.session.isLoggedIn());
		assertUnlockStarted();
		waitFor(() -> prefs().getInt(Session.PREFERENCE_VERSION, 0) == 1);

		assertTrue(WalletApplication.session.logIn(PASSWORD));
		groups.onUserInteraction();
		final ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(other));
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertFalse(WalletApplication.session.isLoggedIn());
		assertNull(nextStarted());
	}

	/** After setup, a secure screen resumed while logged out (app restarted) sends to Unlock; Groups then lists nothing. */
	@Test
	public void secureScreenWhileLoggedOut() throws Exception {
		createWallet(PASSWORD);
		awaitSync();
		addGroup("Bank", "icon01");
		WalletApplication.session = new Session(app);
		start(Settings.class);
		assertUnlockStarted();
		final Groups groups = start(Groups.class);
		assertUnlockStarted();
		assertNull(groups.getListAdapter());
		groups.onBackPressed();
		assertFalse(groups.isFinishing());
	}


	/** Unlock was asked for with CLEAR_TOP; a lock may ask for it twice. */
	private void assertUnlockStarted() {
		final Intent next = nextStarted();
		assertEquals(Unlock.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		while (nextStarted() != null) {
		}
	}

}
