/*
 * Shows the first setup screen, with three choices: create a new wallet, or bring in an existing
 * one from Dropbox or from the SD card. Each choice is a clickable TextView that starts
 * ChooseMasterPassword, ImportDropboxWallet or ImportSdcardWallet respectively. The screen is not
 * finished, so going back returns to it.
 */
package com.renlenix.wallet.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.security.SecureActivity;

public class CreateNewOrExistingWallet extends SecureActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_or_existing);

		// The listeners only start the next activity and add no extras, so the target screen
		// learns which option was picked only from its own class.
		TextView newWallet = (TextView) findViewById(R.id.new_wallet);
		newWallet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CreateNewOrExistingWallet.this, ChooseMasterPassword.class);
				startActivity(intent);
			}
		});
		
		TextView existingDropboxWallet = (TextView) findViewById(R.id.existing_dropbox_wallet);
		existingDropboxWallet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CreateNewOrExistingWallet.this, ImportDropboxWallet.class);
				startActivity(intent);
			}
		});
		
		TextView existingSdcardWallet = (TextView) findViewById(R.id.existing_sdcard_wallet);
		existingSdcardWallet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CreateNewOrExistingWallet.this, ImportSdcardWallet.class);
				startActivity(intent);
			}
		});
		
		BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header), findViewById(R.id.header_text), this);
		BackgroundUtils.setGenericBackground(findViewById(R.id.bubbles_layout), this);
		
		TextView headerText = ((TextView) findViewById(R.id.header_text));
		headerText.setText(getString(R.string.wallet_setup_header));
		
	}
	
}
