/*
 * Master-password chooser for the import flow: a chosen password is set on the shared session and
 * the screen returns RESULT_OK, while a CryptoException shows an error toast and leaves the screen
 * open for another try.
 */
package com.renlenix.wallet.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.util.security.CryptoException;

public class ImportChooseMasterPassword extends ChooseMasterPassword {

	protected static final String TAG = ImportChooseMasterPassword.class
			.getSimpleName();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

	@Override
	protected void processNewPassword(String password) {
		try {
			WalletApplication.session.setPassword(password);
			setResult(RESULT_OK);
			finish();
		} catch (CryptoException e1) {
			makeToast(getString(R.string.choose_master_password_error));
		}
	}

	/**
	 * Finishes the activity on any message it receives, whatever the message contains.
	 */
	public Handler finishHandler = new Handler() {
		public void handleMessage(Message message) {
			finish();
		}
	};
}
