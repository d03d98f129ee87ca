/*
 * Drives the Help, About, Welcome and Settings screens under Robolectric and checks what each one
 * shows and which intent each tap starts. Every test starts screens with `start`, then reads the
 * intents they asked for from `nextStarted`. The Pro test depends on the static
 * `WalletApplication.hasProVersion`, which becomes true once `Unlock` starts with the Pro package
 * installed, so Unlock must run before Help or Settings are checked. The crash test uses the
 * default uncaught-exception handler that the app installs, then checks that the next Welcome
 * start offers the recorded trace and deletes it.
 */
package com.renlenix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlenix.wallet.activities.About;
import com.renlenix.wallet.activities.Help;
import com.renlenix.wallet.activities.Settings;
import com.renlenix.wallet.activities.TermsAndConditions;
import com.renlenix.wallet.activities.Unlock;
import com.renlenix.wallet.activities.Welcome;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class HelpTest extends WalletTestCase {

	/** In the free version Help shows ads and its six rows open their screen or link; About shows the version and Donate. */
	@Test
	public void helpRowsAndAbout() throws Exception {
		createWallet(PASSWORD);
		final Help help = start(Help.class);
		assertEquals(View.VISIBLE, help.findViewById(R.id.ad).getVisibility());
		final LinearLayout list = (LinearLayout) help.findViewById(R.id.list);
		// Expected targets in row order: screen rows are matched by activity class name, and link
		// rows by the intent's data string.
		final String[] expected = { "market://search?q=pname:com.renlenix.walletpro", About.class.getName(),
				"http://help.example/wallet-faq.html", "http://forum.example/",
				"market://search?q=pub:\"Sample Developer\"", TermsAndConditions.class.getName() };
		// The list holds two children per row, 6 rows giving 12 children; the rows sit at the even
		// indexes 0, 2, ... 10, and only those are clicked.
		assertEquals(expected.length * 2, list.getChildCount());
		assertEquals("Upgrade to Wallet Pro (no ads)", ((TextView) list.getChildAt(0)).getText().toString());
		for (int i = 0; i < expected.length; i++) {
			list.getChildAt(i * 2).performClick();
			final Intent intent = nextStarted();
			assertEquals(expected[i], intent.getComponent() != null ? intent.getComponent().getClassName()
					: intent.getDataString());
		}

		final About about = start(About.class);
		// The version comes from the package manager, so the About text can only start with
		// version 1.0 when this value is "1.0".
		final String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals("1.0", version);
		assertTrue(((TextView) about.findViewById(R.id.body)).getText().toString()
				.startsWith("Wallet version 1.0.\n"));
		about.findViewById(R.id.donate).performClick();
		final Intent donate = nextStarted();
		assertEquals(Intent.ACTION_VIEW, donate.getAction());
		assertTrue(donate.getDataString().startsWith("https://www.paypal.com/"));
	}

	/** Once Unlock finds the Pro package, Help and Settings hide the ads and Help drops the Upgrade row. */
	@Test
	public void proVersionHidesAdsAndUpgrade() throws Exception {
		createWallet(PASSWORD);
		final PackageInfo pro = new PackageInfo();
		pro.packageName = "com.renlenix.walletpro";
		shadowOf(app.getPackageManager()).installPackage(pro);
		// Only starting Unlock sets the Pro flag; the installed package alone is not checked until
		// then.
		start(Unlock.class);
		assertTrue(WalletApplication.hasProVersion);
		final Help help = start(Help.class);
		assertEquals(View.GONE, help.findViewById(R.id.ad).getVisibility());
		final LinearLayout list = (LinearLayout) help.findViewById(R.id.list);
		// Without the Upgrade row, 5 rows remain, giving 10 children, and About moves to the first
		// row.
		assertEquals(10, list.getChildCount());
		assertEquals("About Wallet", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals(View.GONE, start(Settings.class).findViewById(R.id.ad).getVisibility());
	}

	/** An uncaught exception is recorded, offered once by e-mail on the next Welcome start, then removed. */
	@Test
	public void crashReportOfferedOnce() {
		// The handler is called directly, so no thread dies; the exception is built in this
		// method, so its stack trace names this test.
		final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in test"));
		start(Welcome.class);
		final Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		final String trace = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(trace.startsWith("Version: 1.0\n"));
		assertTrue(trace.contains("java.lang.IllegalStateException: boom in test"));
		assertTrue(trace.contains("at com.renlenix.wallet.HelpTest.crashReportOfferedOnce"));
		// Offering the report removes the stored trace file, so the second Welcome start below
		// finds nothing and starts no intent.
		assertFalse(app.getFileStreamPath("stack.trace").exists());

		start(Welcome.class);
		assertNull(nextStarted());
	}

	/** Settings Import shows its information dialog and starts nothing. */
	@Test
	public void settingsImportOnlyInforms() throws Exception {
		createWallet(PASSWORD);
		start(Settings.class).findViewById(R.id.import_wallet).performClick();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Import wallet", shadowOf(dialog).getTitle().toString());
		assertEquals("To import a wallet, reset Wallet and choose to import from the SD card during setup.",
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs pending main-thread work so that the dialog's dismissal has happened before
		// `isShowing` is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertNull(nextStarted());
	}
}
