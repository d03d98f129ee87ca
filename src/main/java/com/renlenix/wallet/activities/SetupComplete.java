/*
 * Final setup screen: tapping the complete row stores is_setup as true, asks the session to push a
 * sync, then starts Welcome with CLEAR_TOP, which finishes the activities above an existing
 * Welcome.
 */
package com.renlenix.wallet.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.security.SecureActivity;

/**
 * Activity that is used to finish off the setup of a wallet. Completing it flags the app as set up, pushes a sync
 * and returns to the Welcome screen.
 */
public class SetupComplete extends SecureActivity {

	/**
	 * Preference key that this class writes as true; nothing here reads it back or sets it to
	 * false.
	 */
	public static final String PREFERENCE_IS_SETUP = "is_setup";

	private TextView complete;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_complete);
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		// Replaces the TRANSPARENT format set just before, so RGBA_8888 is what applies.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		complete = (TextView) findViewById(R.id.complete_setup);
		complete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SetupComplete.this);
				Editor editor = prefs.edit();
				editor.putBoolean(PREFERENCE_IS_SETUP, true);
				// commit writes synchronously, so the flag is stored before the sync is pushed and
				// Welcome is started.
				editor.commit();

				WalletApplication.session.pushSync();

				Intent i = new Intent(SetupComplete.this, Welcome.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
		BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header), findViewById(R.id.header_text), this);
		BackgroundUtils.setGenericBackground(findViewById(R.id.bubbles_layout), this);

        TextView headerView = (TextView) findViewById(R.id.header_text);
        headerView.setText(getString(R.string.wallet_setup_header));
	}

}
