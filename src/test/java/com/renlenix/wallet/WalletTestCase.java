package com.renlenix.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renlenix.wallet.activities.ChangeMasterPassword;
import com.renlenix.wallet.client.DropboxManager;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Entry;
import com.renlenix.wallet.pojo.Field;
import com.renlenix.wallet.pojo.Group;
import com.renlenix.wallet.pojo.GroupField;
import com.renlenix.wallet.util.security.CryptoFactory;
import com.renlenix.wallet.util.security.ICrypto;
import com.renlenix.wallet.util.security.Session;
import com.dropbox.client2.android.AndroidAuthSession;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the tests: a fresh app per test with the statics that outlive Robolectric's reset put
 * back, a Dropbox stand-in folder of its own, and the steps most jobs start from.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WalletTestCase {
	protected static final String PASSWORD = "secret1";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected Application app;

	@Before
	public void resetApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		resetDropboxManager();
		DatabaseAdapter.modified = false;
		ChangeMasterPassword.reencrypting = false;
		WalletApplication.hasProVersion = false;
		System.setProperty("dropbox.stub.dir", temp.newFolder("dropbox").getPath());
		// The host's part: the raw sounds are playable media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
	}

	/**
	 * Waits for Session's sync threads, so none of them runs on into the next step or test.
	 */
	@After
	public void awaitSync() throws InterruptedException {
		for (final Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith(Session.class.getName() + "$")) {
				thread.join(20000);
			}
		}
	}

	private static void resetDropboxManager() throws Exception {
		final java.lang.reflect.Field instance = DropboxManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Another install on this machine: no preferences, no database, nobody logged in, its own
	 * DropboxManager; the Dropbox stand-in folder stays.
	 */
	protected void freshInstall() throws Exception {
		prefs().edit().clear().commit();
		app.deleteDatabase("wallet.db");
		WalletApplication.session.logout(false);
		resetDropboxManager();
	}

	/**
	 * Signs in to the Dropbox stand-in as Groups does after a sign-in, and turns sync on.
	 */
	protected void linkDropbox() {
		final AndroidAuthSession session = DropboxManager.getInstance(app).getDropboxApi().getSession();
		session.startAuthentication(app);
		session.finishAuthentication();
		prefs().edit().putString(DropboxManager.PREFERENCE_APP_KEY, session.getAccessTokenPair().key)
				.putString(DropboxManager.PREFERENCE_APP_SECRET, session.getAccessTokenPair().secret).commit();
		DropboxManager.getInstance(app).setSyncStatusOn(true);
	}

	protected List<String> groupTitles() throws Exception {
		final List<String> titles = new ArrayList<String>();
		for (final Group group : new DatabaseAdapter(app).getAllGroups(true)) {
			titles.add(group.getTitle());
		}
		return titles;
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * A set-up wallet with the new algorithm and fresh salts, as Welcome and ChooseMasterPassword
	 * leave it, logged in with the given password.
	 */
	protected void createWallet(final String password) throws Exception {
		final ICrypto crypto = CryptoFactory.getInstance(true);
		prefs().edit().putBoolean("new_encryption_algorithm", true)
				.putString("password_salt", crypto.generateSalt())
				.putString("encryption_salt", crypto.generateSalt())
				.putBoolean("is_setup", true).commit();
		WalletApplication.session.setPassword(password);
		WalletApplication.session.logIn(password);
	}

	/**
	 * Saves a group with the given group fields; a field name starting with "*" is hidden.
	 */
	protected Group addGroup(final String title, final String icon, final String... fieldNames)
			throws Exception {
		final Group group = new Group(title, icon);
		for (final String name : fieldNames) {
			group.getGroupFields().add(new GroupField(name.replace("*", ""), name.startsWith("*"), 0));
		}
		group.setId(new DatabaseAdapter(app).saveGroup(group));
		return group;
	}

	/**
	 * Saves an entry of the group with a value for each group field, in order.
	 */
	protected Entry addEntry(final Group group, final String title, final String notes, final String... values)
			throws Exception {
		final DatabaseAdapter dba = new DatabaseAdapter(app);
		final Entry entry = new Entry();
		entry.setTitle(title);
		entry.setNotes(notes);
		entry.setGroupId(group.getId());
		int i = 0;
		for (final GroupField groupField : dba.getGroupFields(group.getId())) {
			final Field field = new Field(groupField.getTitle(), groupField.isHidden(), group.getId(), values[i++]);
			field.setGroupFieldId(groupField.getId());
			entry.getFields().add(field);
		}
		entry.setId(dba.saveEntry(entry));
		return entry;
	}

	protected <T extends Activity> T start(final Class<T> activityClass) {
		return start(activityClass, new Intent(app, activityClass));
	}

	protected <T extends Activity> T start(final Class<T> activityClass, final Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/**
	 * The next activity the app asked to start, or null.
	 */
	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The next started activity, which must be of the given class.
	 */
	protected Intent started(final Class<?> activityClass) {
		final Intent intent = nextStarted();
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		return intent;
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Runs the main looper until the condition holds; background work of the screens reports
	 * through handlers on it.
	 */
	protected static void waitFor(final BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("Timed out waiting");
	}
}
