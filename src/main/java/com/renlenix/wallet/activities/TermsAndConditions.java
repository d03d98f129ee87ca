/*
 * Shows the text of the terms.txt asset in the terms view under a styled header, reading it once
 * in onCreate.
 */
package com.renlenix.wallet.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.LogUtil;
import com.renlenix.wallet.util.security.SecureActivity;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Activity to show terms and conditions.
 */
public class TermsAndConditions extends SecureActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms);

		TextView terms = (TextView) findViewById(R.id.terms);
		terms.setText(getTerms());
		BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header), findViewById(R.id.header_text), this);
		TextView headerView = (TextView) findViewById(R.id.header_text);
		headerView.setText(getString(R.string.terms_header));
	}

	private String getTerms() {
		String s = "";
		InputStream in = null;
		try {
			in = getAssets().open("terms.txt");
			s = IOUtils.toString(in);
			// Strips carriage returns so Windows line endings display as single breaks; for
			// example a\r\nb becomes a\nb.
			return s.replaceAll("\r", "");
		} catch (IOException e) {
			LogUtil.e(getClass().getSimpleName(), "Unable to get terms", e);
		} finally {
			// Runs on every path, and closeQuietly also accepts in being null when open failed.
			IOUtils.closeQuietly(in);
		}
		// Reached only after an IOException, returning the empty string so the view shows no text.
		return s;
	}
}
