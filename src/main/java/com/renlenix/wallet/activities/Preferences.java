package com.renlenix.wallet.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.renlenix.wallet.R;

/**
 * Activity that uses <code>preferences.xml</code> layout to provide a summary of the available app preferences.
 */
public class Preferences extends PreferenceActivity {

	/** Shared preference indicating (<code>true</code>) whether fields should be alphabetically sorted. */
	public final static String PREFERENCE_ALPHABETICAL_FIELDS = "alphabetical_fields";
    /** Shared preference indicating (<code>true</code>) whether groups should be alphabetically sorted. */	
	public final static String PREFERENCE_ALPHABETICAL_GROUPS = "alphabetical_groups";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Values edited here are saved under their keys in the default shared preferences, where
		// keys such as the constants above are stored.
		addPreferencesFromResource(R.xml.preferences);
	}	
}
