/*
 * After the inherited Dropbox flow succeeds, asks for the password of the wallet found in Dropbox
 * and checks it against that wallet's stored hash before saving it. onCreate relabels the header,
 * and handleSuccess either opens the password dialog or ends with a toast when no wallet was
 * found. onCreateDialog builds that dialog. Each way out of the dialog except a matching password
 * turns Dropbox sync status off. The hash uses the crypto variant chosen by the wallet's
 * isNewEncryption flag, salted with its stored password salt.
 */
package com.renlenix.wallet.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.client.DropboxManager;
import com.renlenix.wallet.util.LogUtil;
import com.renlenix.wallet.util.security.CryptoException;
import com.renlenix.wallet.util.security.CryptoFactory;
import com.renlenix.wallet.util.security.ICrypto;

/**
 * Restore / sync from a Dropbox account
 *
 */
public class ImportDropboxWallet extends ExistingDropboxAccount {

	protected static final String TAG = ImportDropboxWallet.class.getSimpleName();

	/** (non-Javadoc)
	 * @see com.renlenix.wallet.activities.ExistingDropboxAccount#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView headerView = (TextView) findViewById(R.id.header_text);
		headerView.setText(getString(R.string.import_dropbox_wallet_header));

		// Puts the Dropbox icon in the left drawable slot, leaving the other three slots empty,
		// with a 5 pixel gap before the text.
		headerView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dropbox, 0, 0, 0);
		headerView.setCompoundDrawablePadding(5);
	}

	/** (non-Javadoc)
	 * @see com.renlenix.wallet.activities.ExistingDropboxAccount#handleSuccess()
	 */
	@Override
	protected void handleSuccess() {
		// A null existingWallet means the inherited flow found no wallet, so the user gets a toast
		// and the activity closes instead of a password prompt.
		if(existingWallet != null) {
			// The first showDialog call for this id runs onCreateDialog below, and later calls
			// reuse the dialog it returned.
			showDialog(DIALOG_DROPBOX_WALLET_PASSWORD);
		} else {
			makeToast(getString(R.string.import_dropbox_wallet_no_wallet_found));
			finish();
		}
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_DROPBOX_WALLET_PASSWORD:
			// Get the password from the user
			LinearLayout passwordView = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.dropbox_wallet_password, null);
			// Declared final so the click listener can read the typed text when the button is
			// pressed.
			final EditText passwordEditText = (EditText) passwordView.findViewById(R.id.password);
			passwordEditText.setText("");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(getString(R.string.import_dropbox_wallet_wallet_password_title));
			builder.setView(passwordView);

			// Backing out of the dialog is handled like the negative button: sync is switched off
			// and the activity ends.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					DropboxManager.getInstance(ImportDropboxWallet.this.getApplicationContext()).setSyncStatusOn(false);
					ImportDropboxWallet.this.finish();
				}
			});

			builder.setPositiveButton(getString(R.string.import_dropbox_wallet_wallet_password_positive),
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					// The typed password is trimmed, so leading and trailing spaces are dropped
					// before hashing.
					password = passwordEditText.getText().toString().trim();

					// The wallet's own flag picks the crypto implementation, so the hash is
					// computed the same way the stored hash was.
					ICrypto crypto = CryptoFactory.getInstance(existingWallet.isNewEncryption());
					try {
						String hash = crypto.getHash(password, existingWallet.getPasswordSalt());

						// Only an exact string match counts, and the inherited saveWallet then
						// stores the wallet.
						if(hash.equals(existingWallet.getHash())) {
							saveWallet();
						} else {
							makeToast(getString(R.string.import_dropbox_wallet_wallet_password_wrong));
							DropboxManager.getInstance(ImportDropboxWallet.this.getApplicationContext()).setSyncStatusOn(false);
							ImportDropboxWallet.this.finish();
						}
					} catch (CryptoException e) {
						LogUtil.e(TAG, "Problem validating password", e);
						makeToast(getString(R.string.import_dropbox_wallet_wallet_password_error));
						// Unlike the wrong-password branch, this branch does not call finish.
						DropboxManager.getInstance(ImportDropboxWallet.this.getApplicationContext()).setSyncStatusOn(false);
					}
				}
			});

			builder.setNegativeButton(getString(R.string.import_dropbox_wallet_wallet_password_negative),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DropboxManager.getInstance(ImportDropboxWallet.this.getApplicationContext()).setSyncStatusOn(false);
					ImportDropboxWallet.this.finish();
				}
			});

			dialog = builder.create();
			break;
		}

		// For any other id this returns null, so no dialog is shown.
		return dialog;
	}
}
