/*
 * Settings menu screen in which each row either starts another activity (preferences, master
 * password change, online sync setup, export), runs a full sync, or opens one of two dialogs. Sync
 * first asks DropboxManager whether online sync is set up and only then calls the session's
 * fullSync; otherwise it shows a toast. The reset dialog's positive button logs the session out
 * and returns to Unlock with a reset extra. The import dialog only shows text, with a button that
 * dismisses it. An ad is loaded unless the app has the pro version.
 */
package com.renlenix.wallet.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.client.DropboxManager;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.security.SecureActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * Activity that provides users with extra app-related operations via a centralised menu item that is not tied to
 * a specific group/entry. The following options are available:
 * 
 * <blockquote><pre>
 * Preferences
 * Change master password
 * Set up online sync
 * Sync
 * Export Wallet
 * Import Wallet
 * Reset app
 * </pre></blockquote>
 */
public class Settings extends SecureActivity {

	/**
	 * Ids for the managed dialogs: the row listeners pass them to showDialog and onCreateDialog
	 * switches on them.
	 */
	private static final int DIALOG_RESET = 1;
	private static final int DIALOG_IMPORT = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		AdView ad = (AdView) findViewById(R.id.ad);		
		// Pro users see no ad and no ad request is made; otherwise an ad is requested and shown.
		if (WalletApplication.hasProVersion) {
			ad.setVisibility(View.GONE);
		}
		else {
			ad.loadAd(new AdRequest());
			ad.setVisibility(View.VISIBLE);
		}
		
		TextView prefs = (TextView) findViewById(R.id.prefs);
		prefs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.this, Preferences.class));
			}
		});

		TextView changeMasterPassword = (TextView) findViewById(R.id.change_master_password);
		changeMasterPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.this, ChangeMasterPassword.class));
			}
		});
		
		TextView onlineSync = (TextView) findViewById(R.id.setup_online_sync);
		onlineSync.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.this, ChooseOnlineSync.class));
			}
		});
		
		TextView sync = (TextView) findViewById(R.id.sync);
		sync.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setup is checked on every tap, so a sync configured after this screen opened is
				// picked up.
				boolean syncSetup = DropboxManager.getInstance(Settings.this).isOnlineSyncSetup();
				if (syncSetup) {
					WalletApplication.session.fullSync();
				} else {
					Toast t = Toast.makeText(Settings.this, getResources().getString(R.string.settings_sync_not_setup), Toast.LENGTH_SHORT);
					t.show();
				}
			}
		});
		

		TextView exportWallet = (TextView) findViewById(R.id.export_wallet);
		exportWallet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.this, Export.class));
			}
		});
		
		TextView importWallet = (TextView) findViewById(R.id.import_wallet);
		importWallet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_IMPORT);
			}
		});		

		TextView reset = (TextView) findViewById(R.id.reset);
		reset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_RESET);
			}
		});
		BackgroundUtils.setBackground(findViewById(R.id.layout), this);
		BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header), findViewById(R.id.header_text), this);
        TextView headerView = (TextView) findViewById(R.id.header_text);
        headerView.setText(getString(R.string.settings_header));
	}

	/**
	 * NewApi is suppressed because setIconAttribute needs API 11; the SDK_INT check below keeps
	 * older devices on setIcon.
	 */
	@SuppressLint("NewApi")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_RESET:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.settings_reset_title));
			builder.setMessage(getString(R.string.settings_reset_text));
			builder.setPositiveButton(getString(R.string.settings_reset_positive), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					callReset();
				}
			});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder.setIconAttribute(android.R.attr.alertDialogIcon);
			}
			else {
				builder.setIcon(android.R.drawable.ic_dialog_alert);
			}
			// A null listener just dismisses the dialog, leaving the wallet untouched.
			builder.setNegativeButton(getString(R.string.settings_reset_negative), null);
			dialog = builder.create();
			break;
		case DIALOG_IMPORT:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.settings_import_title));
			builder.setMessage(getString(R.string.settings_import_text));
			// The import dialog has no action of its own; its one button only closes it.
			builder.setPositiveButton(getString(R.string.settings_import_positive), null);
			dialog = builder.create();
			break;			
		}
		// Null for any id other than the two above.
		return dialog;
	}

	private void callReset() {
		// Ends the session with logout(false) before Unlock is started.
		WalletApplication.session.logout(false);
		Intent i = new Intent(this, Unlock.class);
		i.putExtra("extra_reset", true);
		// If Unlock is already in the task, CLEAR_TOP finishes the activities above it, including
		// this one.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

}
