/*
 * Drives the Unlock screen through Robolectric: password checks, the unlock sound, the sound
 * toggle, Back with clipboard clearing, login by the Enter key and both ways into a reset. Each
 * test sets up a logged-in wallet with createWallet, then puts a new Session in
 * WalletApplication.session so Unlock starts as on a fresh start, with the preferences
 * createWallet wrote still in place. Sounds are captured by swapping Robolectric's media info
 * provider. Login runs in the background and reports through the main looper, so checks on toasts,
 * started activities and sound counts come after the matching waitFor.
 */
package com.renlenix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.renlenix.wallet.activities.Groups;
import com.renlenix.wallet.activities.Settings;
import com.renlenix.wallet.activities.Unlock;
import com.renlenix.wallet.activities.Welcome;
import com.renlenix.wallet.client.DropboxManager;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.util.security.Session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class UnlockTest extends WalletTestCase {

	/** Empty and wrong passwords toast, the right one opens Groups with the unlock sound; sound toggles; Back asks, clears the clipboard and closes. */
	@Test
	public void unlock() throws Exception {
		createWallet(PASSWORD);
		// The new Session drops the login createWallet made, so the password typed below is
		// checked against the stored settings and not against an open session.
		WalletApplication.session = new Session(app);
		// Recording has to start before the screen is built, or the unlock sound would be missed;
		// exactly one sound is expected once login succeeds.
		final List<DataSource> sounds = recordSounds();
		final Unlock unlock = start(Unlock.class);
		final EditText password = (EditText) unlock.findViewById(R.id.password);
		// With the field empty the toast is checked right after the click, with no waitFor.
		unlock.findViewById(R.id.unlock).performClick();
		assertEquals("Please enter your password", toast());
		password.setText("wrong");
		unlock.findViewById(R.id.unlock).performClick();
		// Waiting for the button to be enabled again as well as for the toast makes sure the wrong
		// attempt has fully ended before the next click.
		waitFor(() -> "Incorrect password".equals(toast()) && unlock.findViewById(R.id.unlock).isEnabled());
		// null shows the failed attempt started no activity.
		assertNull(nextStarted());
		password.setText(PASSWORD);
		unlock.findViewById(R.id.unlock).performClick();
		// The re-enabled button shows the login run is over, so the Groups intent is already
		// queued; the sound may come later, hence its own wait.
		waitFor(() -> WalletApplication.session.isLoggedIn() && unlock.findViewById(R.id.unlock).isEnabled());
		assertEquals(Groups.class.getName(), nextStarted().getComponent().getClassName());
		waitFor(() -> sounds.size() == 1);

		final ImageView sound = (ImageView) unlock.findViewById(R.id.sound);
		// With no sound preference stored the sound counts as on and the icon is sound_low.
		assertEquals(R.drawable.sound_low, shadowOf(sound.getDrawable()).getCreatedFromResId());
		sound.performClick();
		assertEquals("Sound off", toast());
		// The default passed is true, so the assertion only holds if false was actually written.
		assertFalse(prefs().getBoolean(Unlock.PREFERENCE_SOUND_ON, true));
		assertEquals(R.drawable.sound_mute, shadowOf(sound.getDrawable()).getCreatedFromResId());
		sound.performClick();
		assertEquals("Sound on", toast());
		// Here the default is false, so true must have been written back.
		assertTrue(prefs().getBoolean(Unlock.PREFERENCE_SOUND_ON, false));

		final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("simple text", "copied secret"));
		unlock.onBackPressed();
		// Back only opens a confirmation; the clipboard is cleared and the screen closed after its
		// positive button.
		clickPositive();
		// Clearing leaves a clip whose text is empty rather than no clip, which is why the first
		// item is read directly.
		assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(unlock.isFinishing());
	}

	/** Enter on a hardware keyboard logs in once, though the field reports both key down and key up. */
	@Test
	public void unlockWithEnterKey() throws Exception {
		createWallet(PASSWORD);
		WalletApplication.session = new Session(app);
		final List<DataSource> sounds = recordSounds();
		final Unlock unlock = start(Unlock.class);
		final EditText password = (EditText) unlock.findViewById(R.id.password);
		password.setText(PASSWORD);
		// Down and up are both sent, as a hardware keyboard does; the counts below prove only one
		// of them leads to a login.
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> WalletApplication.session.isLoggedIn() && sounds.size() > 0);
		// The pause gives a second, duplicate login time to play a sound or start an activity, and
		// idling delivers whatever it posted before the counts are checked.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(Groups.class.getName(), nextStarted().getComponent().getClassName());
		// A second Groups intent would appear here if Enter were handled on both key down and key
		// up.
		assertNull(nextStarted());
		assertEquals(1, sounds.size());
	}

	/** Forgot password on a fresh start, nobody logged in: help, reset, data and Dropbox link gone, Welcome shown. */
	@Test
	public void resetFromUnlockHelp() throws Exception {
		createWallet(PASSWORD);
		// The entry and the Dropbox link give the reset something to remove in each place
		// assertReset looks.
		addEntry(addGroup("Bank", "icon05", "Number"), "Savings", "", "123");
		linkDropbox();
		WalletApplication.session = new Session(app);
		final Unlock unlock = start(Unlock.class);
		unlock.findViewById(R.id.help).performClick();
		clickPositive();
		// The first positive click goes from the help dialog on to the reset, the second confirms
		// the reset.
		clickPositive();
		assertReset(unlock);
	}

	/** Settings Reset confirms, starts Unlock with extra_reset, which resets the wallet. */
	@Test
	public void resetFromSettings() throws Exception {
		createWallet(PASSWORD);
		addGroup("Bank", "icon05", "Number");
		linkDropbox();
		start(Settings.class).findViewById(R.id.reset).performClick();
		clickPositive();
		// Settings logs the user out before handing over to Unlock.
		assertFalse(WalletApplication.session.isLoggedIn());
		Intent intent;
		// Other activities can be queued first, so intents are skipped until one carries
		// EXTRA_RESET; if none is queued, nextStarted returns null and the loop fails the test
		// with a NullPointerException.
		do {
			intent = nextStarted();
		} while (!intent.getBooleanExtra(Unlock.EXTRA_RESET, false));
		assertEquals(Unlock.class.getName(), intent.getComponent().getClassName());
		// The captured intent is given to a new Unlock, which performs the reset when it is
		// created.
		assertReset(start(Unlock.class, intent));
	}


	private void assertReset(final Unlock unlock) throws Exception {
		// The default is true, so this passes only if is_setup was written as false.
		assertFalse(prefs().getBoolean("is_setup", true));
		assertTrue(new DatabaseAdapter(app).getAllGroups(false).isEmpty());
		assertTrue(new DatabaseAdapter(app).getAllEntries().isEmpty());
		// contains is used because the keys must be gone, not just empty.
		assertFalse(prefs().contains(DropboxManager.PREFERENCE_APP_KEY));
		assertFalse(prefs().contains(DropboxManager.PREFERENCE_DROPBOX_SYNC_ON));
		assertFalse(DropboxManager.getInstance(app).getDropboxApi().getSession().isLinked());
		assertEquals(Welcome.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(unlock.isFinishing());
	}

	/** The sounds the app plays from now on. */
	private static List<DataSource> recordSounds() {
		// The list is thread-safe because the app adds to it while the test keeps reading it
		// inside waitFor.
		final List<DataSource> sounds = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(source);
			// It returns the same media info the base setup uses, so playback still works while
			// each source is recorded.
			return new ShadowMediaPlayer.MediaInfo(150, 0);
		});
		return sounds;
	}

	private static void clickPositive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted to the main looper before the caller asserts on
		// it.
		ShadowLooper.idleMainLooper();
	}
}
