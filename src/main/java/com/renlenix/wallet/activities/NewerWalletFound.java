/*
 * Lets the user adopt or reject a wallet handed in through the EXTRA_WALLET intent extra. Choosing
 * use compares the incoming wallet's hash with the stored password_hash: a match saves at once,
 * while a mismatch opens a password dialog. That dialog hashes the typed password with the
 * wallet's own crypto and salt and, when the hash matches, records the salts, sets the session
 * password and saves. Saving writes the wallet's database, version and encryption flag and clears
 * DatabaseAdapter.modified. Discarding sets that flag and stores a version above the wallet's;
 * both paths end by finishing the activity.
 */
package com.renlenix.wallet.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Wallet;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.LogUtil;
import com.renlenix.wallet.util.security.CryptoException;
import com.renlenix.wallet.util.security.CryptoFactory;
import com.renlenix.wallet.util.security.ICrypto;
import com.renlenix.wallet.util.security.SecureActivity;
import com.renlenix.wallet.util.security.Session;

import java.io.IOException;

/**
 * Activity to either use or discard a wallet that is newer than the current wallet.
 */
public class NewerWalletFound extends SecureActivity {

	private static final String TAG = NewerWalletFound.class.getSimpleName();
	/**
	 * Dialog id that useWallet passes to showDialog and that onCreateDialog switches on.
	 */
	protected static final int DIALOG_DROPBOX_WALLET_PASSWORD = 1;

	/**
	 * Intent extra key for the Serializable Wallet read in onCreate; the starting intent must
	 * supply it, since both buttons dereference the wallet.
	 */
	public static final String EXTRA_WALLET = "extra_wallet";

	private Wallet wallet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newer_wallet_found);
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		// Replaces the TRANSPARENT format set on the line above, so the window ends up in
		// RGBA_8888, with dithering added next.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		TextView use = (TextView) findViewById(R.id.use);
		use.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				useWallet();
			}
		});

		TextView discard = (TextView) findViewById(R.id.discard);
		discard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				discardWallet();
			}
		});
		BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header), findViewById(R.id.header_text), this);
		BackgroundUtils.setGenericBackground(findViewById(R.id.bubbles_layout), this);
        TextView headerView = (TextView) findViewById(R.id.header_text);
        headerView.setText(getString(R.string.newer_wallet_found_header));
		wallet = (Wallet) getIntent().getSerializableExtra(EXTRA_WALLET);
	}

	
	private void useWallet() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// The empty default means that when no hash is stored, any non-empty wallet hash counts as
    	// different and the password dialog is shown.
    	String existingHash = prefs.getString("password_hash", "");
    	if (!wallet.getHash().equals(existingHash)) {
    		LogUtil.i(TAG, "Newer Wallet has different hash => request new password");
            // Managed dialog: onCreateDialog builds it the first time this id is shown and later
            // calls reuse that instance, so the password field is cleared only at creation.
            showDialog(DIALOG_DROPBOX_WALLET_PASSWORD);   	    		
    	}
    	else {    		    		
    		LogUtil.i(TAG, "Same password hash => save wallet");
    		saveWallet();	    		
    	}		
	}


	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater = null;
        LinearLayout v = null;
        AlertDialog.Builder builder;
        switch (id) {
        case DIALOG_DROPBOX_WALLET_PASSWORD:
            inflater = LayoutInflater.from(this);
            v = (LinearLayout) inflater.inflate(R.layout.dropbox_wallet_password, null);
            final EditText et = (EditText) v.findViewById(R.id.password);
            et.setText("");

            builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.newer_wallet_found_wallet_password_title));
            builder.setView(v);
            builder.setPositiveButton(getString(R.string.newer_wallet_found_wallet_password_positive), 
            		new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    String password = et.getText().toString().trim();
                    // The algorithm choice and the salt both come from the incoming wallet rather
                    // than the local settings, so the hash is computed the way that wallet's
                    // stored hash was.
                    ICrypto crypto = CryptoFactory.getInstance(wallet.isNewEncryption());
                    String salt = wallet.getPasswordSalt();
                    try {
                        String hash = crypto.getHash(password, salt);
                        if (hash.equals(wallet.getHash())) {
                        	// Set before saveWallet, which finishes the activity, with the
                        	// incoming wallet's salts, which the password's key and hash need.
                        	PreferenceManager.getDefaultSharedPreferences(NewerWalletFound.this).edit()
                        			.putString(Session.PREFERENCE_PASSWORD_SALT, salt)
                        			.putString(Session.PREFERENCE_ENCRYPTION_SALT, wallet.getEncryptionSalt()).commit();
                        	WalletApplication.session.setPassword(password);
                        	saveWallet();
                        } else {                       	
                            // A wrong password only shows a toast; the dialog closes and the user
                            // can tap use again.
                            makeToast(getString(R.string.newer_wallet_found_wallet_password_wrong));
                        }
                    }
                    catch (CryptoException e) {
                    	LogUtil.e(TAG, "Problem validating password", e);
                        makeToast(getString(R.string.newer_wallet_found_wallet_password_error));
                    }
                }
            });
            // With no listener the button just dismisses the dialog, and the activity stays open
            // with both choices.
            builder.setNegativeButton(getString(R.string.newer_wallet_found_wallet_password_negative), null);

            dialog = builder.create();
            break;          
        }
        // Null for any id other than the password dialog.
        return dialog;
    }


	private void saveWallet() {

		LogUtil.i(TAG, "Saving Wallet");
		DatabaseAdapter dba = new DatabaseAdapter(this);
		try {
			dba.saveDatabase(wallet.getDatabase());
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Editor editor = prefs.edit();
			editor.putInt("version", wallet.getVersion());
			editor.putBoolean("new_encryption_algorithm", wallet.isNewEncryption());			
			editor.commit();
			// Cleared only after the database and preferences were written; on IOException it
			// keeps its earlier value.
			DatabaseAdapter.modified = false;

			makeToast(getString(R.string.newer_wallet_found_wallet_updated));
		} catch (IOException e) {
			LogUtil.e(TAG, "Problem saving Wallet", e);
			makeToast(getString(R.string.newer_wallet_found_problem_saving));
		}
		// Runs after both success and failure, so the user always leaves this screen after a save
		// attempt.
		finish();
	}

	private void discardWallet() {
		// Marks local data as changed, the opposite of what saveWallet sets.
		DatabaseAdapter.modified = true;
		// Store a local version one above the discarded wallet's version.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();
		// Example: discarding a wallet of version 7 stores 8 locally.
		editor.putInt("version", wallet.getVersion() + 1);
		editor.commit();
		makeToast(getString(R.string.newer_wallet_found_wallet_discarded));
		finish();
	}

}
