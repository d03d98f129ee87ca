/*
 * Shows the first-run screen with a start link into wallet creation and a terms link, styled with
 * the app's background helpers. Each time it resumes, it checks the stored setup flag: once a
 * wallet exists it hands off to the unlock screen and closes itself. Otherwise it stores two fresh
 * salts and the new-algorithm flag in default shared preferences for later setup steps to read.
 */
package com.renlenix.wallet.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.LogUtil;
import com.renlenix.wallet.util.TopExceptionHandler;
import com.renlenix.wallet.util.security.CryptoException;
import com.renlenix.wallet.util.security.CryptoFactory;
import com.renlenix.wallet.util.security.ICrypto;
import com.renlenix.wallet.util.security.SecureActivity;

/**
 * Welcome screen shown until a wallet has been set up.
 *
 */
public class Welcome extends SecureActivity {

    private static final String TAG = Welcome.class.getSimpleName();

    private TextView startText;
    private TextView termsText;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        TopExceptionHandler.checkForErrorsAndEmail(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome);

        // sets the window pixel format

        getWindow().setFormat(PixelFormat.TRANSPARENT);

        // The window ends up with this format, since it is set after the transparent one.
        getWindow().setFormat(PixelFormat.RGBA_8888);

        // enables dithering
        getWindow().addFlags(LayoutParams.FLAG_DITHER);

        startText = (TextView) findViewById(R.id.start);
        // Wallet creation is opened on top of this screen, so the next resume re-runs the setup
        // check in onResume.
        startText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(Welcome.this, CreateNewOrExistingWallet.class));
            }
        });

        termsText = (TextView) findViewById(R.id.terms);
        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(Welcome.this, TermsAndConditions.class));
            }
        });

        // set the leather backgrounds
        BackgroundUtils.setBackground(findViewById(R.id.layout), this);
        // The header text view is styled here and then given the welcome string a few lines below.
        BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header),
                findViewById(R.id.header_text), this);
        BackgroundUtils.setGenericBackground(findViewById(R.id.bubbles_layout), this);

        TextView headerText = (TextView)findViewById(R.id.header_text);
        headerText.setText(getString(R.string.welcome_header));
    }

    @Override
    public void onResume() {
        super.onResume();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // A missing key reads as false, so a fresh install stays on this screen.
        final boolean isSetup = prefs.getBoolean("is_setup", false);
        if (isSetup) {
            final Intent i = new Intent(this, Unlock.class);
            // Calling finish right after removes this screen, so Back from the unlock screen does
            // not return here.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else {
            // This branch runs on every resume until setup is flagged, so each return here
            // overwrites both salts with new values.
            final Editor editor = prefs.edit();
            editor.putBoolean("new_encryption_algorithm", true);

            try {
                final ICrypto crypto = CryptoFactory.getInstance(true);
                final String passwordSalt = crypto.generateSalt();
                final String encryptionSalt = crypto.generateSalt();
                editor.putString("password_salt", passwordSalt);
                editor.putString("encryption_salt", encryptionSalt);
            } catch (final CryptoException ce) {
                // On failure the flag below is still committed, while the salt keys keep whatever
                // values they held before, or stay absent.
                LogUtil.e(TAG, "Unable to generate salts", ce);
            }

            // commit writes synchronously, so the salts are stored before any activity started
            // from here reads them.
            editor.commit();
        }
    }
}
