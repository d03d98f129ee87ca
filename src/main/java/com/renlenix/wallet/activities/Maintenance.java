package com.renlenix.wallet.activities;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Entry;
import com.renlenix.wallet.pojo.Field;
import com.renlenix.wallet.pojo.Group;
import com.renlenix.wallet.pojo.GroupField;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.LogUtil;
import com.renlenix.wallet.util.security.CryptoException;
import com.renlenix.wallet.util.security.CryptoFactory;
import com.renlenix.wallet.util.security.ICrypto;
import com.renlenix.wallet.util.security.SecureActivity;

import java.util.List;

/** For performing updates on the database.  Re-saves all groups, group fields, entries
 *  and fields with the new encryption algorithm and fresh salts, showing the progress.
 * 
 */
public class Maintenance extends SecureActivity {
	private static final String TAG = Maintenance.class.getSimpleName();
	private int count = 0;
	/**
	 * Stays 1 until execute counts the rows to re-save.
	 */
	private int totalCount = 1;
	private ProgressBar progress;

	public Handler finishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
	};

	public Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created on the main thread, so count and the progress bar are only
			// touched there.
			++count;
			progress.setProgress(count);
		}
	};

	public Handler initHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progress.setMax(totalCount);
		}
	};

	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintenance);

		progress = (ProgressBar) findViewById(R.id.progress);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		setup();

		BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header), findViewById(R.id.header_text), this);

		TextView headerText = (TextView) findViewById(R.id.header_text);
		headerText.setText(getString(R.string.maintenance_header));
	}

	/**
	 * Run the update on a new thread and finish the Activity once it is done
	 */
	private void setup() {
		// The re-encryption runs off the UI thread, and the handlers post progress back to it.
		new Thread(new Runnable() {
			public void run() {
				execute();

				// Sent even when execute failed, so the activity always closes.
				finishHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	/** 
	 * Actually perform the update / encryption
	 */
	private void execute() {
		DatabaseAdapter dba = new DatabaseAdapter(this);
		dba.beginTransaction();
		boolean success = false;
		// Kept to put back when a save fails, as the rolled-back rows still need them
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean oldAlgorithm = prefs.getBoolean("new_encryption_algorithm", false);
		String oldPasswordSalt = prefs.getString("password_salt", null);
		String oldEncryptionSalt = prefs.getString("encryption_salt", null);
		String password = WalletApplication.session.getPassword();

		try {
			List<Group> groups = dba.getAllGroups(true);
			List<GroupField> groupFields = dba.getAllGroupFields();
			List<Entry> entries = dba.getAllEntries();
			List<Field> fields = dba.getAllFields();

			// One unit per row saved below, so progress reaches the maximum after the last field.
			totalCount = groups.size() + groupFields.size() + entries.size() + fields.size();

			// Messages are handled in order, so setMax runs before any progress update.
			initHandler.sendEmptyMessage(0);

			// Replace the existing salts with new ones
			SharedPreferences.Editor editor = prefs.edit();
			// These preferences are committed on their own, separate from the database
			// transaction, so the catch below puts the old ones back.
			editor.putBoolean("new_encryption_algorithm", true);
			try {
				ICrypto crypto = CryptoFactory.getInstance(true);
				String passwordSalt = crypto.generateSalt();
				String encryptionSalt = crypto.generateSalt();

				editor.putString("password_salt", passwordSalt);
				editor.putString("encryption_salt", encryptionSalt);
			} catch (CryptoException e) {
				// Log & keep going
				LogUtil.e(TAG, "Unable to generate salts", e);
			}
			editor.commit();

			// Reset the session password after the salt change
			WalletApplication.session.setPassword(password);

			// Saves run in order: groups, group fields, entries, then fields.
			for(Group group : groups) {
				dba.saveGroup(group);
				progressHandler.sendEmptyMessage(0);
			}

			for(GroupField groupField : groupFields) {
				dba.saveGroupField(groupField);
				progressHandler.sendEmptyMessage(0);
			}

			for(Entry entry : entries) {
				dba.saveEntry(entry);
				progressHandler.sendEmptyMessage(0);
			}

			for(Field field : fields) {
				dba.saveField(field);
				progressHandler.sendEmptyMessage(0);
			}
			success = true;
		} catch (CryptoException e) {
			// Don't store the updated data in that circumstance
			callToastHandler(getString(R.string.maintenance_error));
			prefs.edit().putBoolean("new_encryption_algorithm", oldAlgorithm)
					.putString("password_salt", oldPasswordSalt)
					.putString("encryption_salt", oldEncryptionSalt).commit();
			try {
				// The session key and hash go back to the old salts too
				WalletApplication.session.setPassword(password);
			} catch (CryptoException restoreError) {
				LogUtil.e(TAG, "Unable to restore the old key", restoreError);
			}
		}
		finally {
			dba.endTransaction(success);
		}
	}
}
