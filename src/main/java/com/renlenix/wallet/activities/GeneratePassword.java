/*
 * Lets the user build a random password from a length slider and two radio groups, one choosing
 * letters, digits or both and one choosing upper, lower or mixed case, and hands the chosen text
 * back to the calling screen. Every control change stores its setting in the default shared
 * preferences and regenerates the password, so the next visit starts with the same options.
 * onCreate attaches all views and listeners first and only then calls init, which reads the stored
 * values and pushes them into the controls, followed by a first updatePassword.
 */
package com.renlenix.wallet.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.util.BackgroundUtils;
import org.apache.commons.lang3.RandomStringUtils;
import com.renlenix.wallet.util.security.SecureActivity;

import java.security.SecureRandom;

public class GeneratePassword extends SecureActivity {

	private final static String TAG = GeneratePassword.class.getSimpleName();

	/**
	 * Result extra key under which the Use button returns the displayed password text together
	 * with RESULT_OK.
	 */
	public static final String EXTRA_PASSWORD = "extra_password";

	private static final String PREFERENCE_LENGTH = "generate_password_length";

	private static final String PREFERENCE_ONLY_LETTERS = "generate_password_only_letters";

	private static final String PREFERENCE_ONLY_NUMBERS = "generate_password_only_numbers";

	private static final String PREFERENCE_ONLY_UPPER = "generate_password_only_upper";

	private static final String PREFERENCE_ONLY_LOWER = "generate_password_only_lower";

	private SharedPreferences prefs;

	private RadioGroup radioType;
	private RadioButton radioType1;
	private RadioButton radioType2;
	private RadioButton radioType3;

	private RadioGroup radioCase;
	private RadioButton radioCase1;
	private RadioButton radioCase2;
	private RadioButton radioCase3;

	private SeekBar seekBar;

	private int length = 8;
	private boolean onlyLetters = false;
	private boolean onlyNumbers = false;

	private boolean onlyUpper = false;
	private boolean onlyLower = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.generate_password);

		TextView header = (TextView) findViewById(R.id.header_text);
		header.setText(getString(R.string.generate_password_header));

		BackgroundUtils.setBackground(findViewById(R.id.layout), this);
		BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header),
				findViewById(R.id.header_text), this);

		final TextView passwordView = (TextView) findViewById(R.id.password);
		final TextView seekText = (TextView) findViewById(R.id.seek_text);
		// The label starts at 8 to match the seek bar's initial progress; if init later moves the
		// bar, the change listener rewrites it.
		seekText.setText(getString(R.string.generate_password_length) + ": "
				+ 8);

		seekBar = (SeekBar) findViewById(R.id.seek);
		seekBar.setProgress(8);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				seekText.setText(getString(R.string.generate_password_length)
						+ ": " + progress);
				// Stores the new length before regenerating, so each value the slider passes
				// through is saved and shown with a fresh password of that length.
				saveLength();
				updatePassword();
			}
		});

		TextView refresh = (TextView) findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updatePassword();
			}
		});

		TextView use = (TextView) findViewById(R.id.use);
		use.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// Returns whatever the password view currently shows, so the result is the last
				// generated value, not a new one.
				intent.putExtra(EXTRA_PASSWORD, passwordView.getText());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		radioType = (RadioGroup) findViewById(R.id.radio_type);
		radioType1 = (RadioButton) findViewById(R.id.radio_type_1);
		radioType2 = (RadioButton) findViewById(R.id.radio_type_2);
		radioType3 = (RadioButton) findViewById(R.id.radio_type_3);
		radioType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				saveTypeRadioButtons();
				updatePassword();
			}
		});

		radioCase = (RadioGroup) findViewById(R.id.radio_case);
		radioCase1 = (RadioButton) findViewById(R.id.radio_case_1);
		radioCase2 = (RadioButton) findViewById(R.id.radio_case_2);
		radioCase3 = (RadioButton) findViewById(R.id.radio_case_3);
		radioCase.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				saveCaseRadioButtons();
				updatePassword();
			}
		});

		// init must run after the listeners are attached, because its setProgress and setChecked
		// calls fire them; that is how a saved length such as 12 replaces the initial 8 in the
		// label.
		init();
		updatePassword();
	}

	private void saveTypeRadioButtons() {
		// Only two of the three type buttons are stored; the third, letters and digits together,
		// is implied when both flags are false.
		onlyLetters = radioType1.isChecked();
		onlyNumbers = radioType2.isChecked();

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREFERENCE_ONLY_LETTERS, onlyLetters);
		editor.putBoolean(PREFERENCE_ONLY_NUMBERS, onlyNumbers);
		editor.commit();
	}

	private void saveLength() {
		length = seekBar.getProgress();

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREFERENCE_LENGTH, length);
		editor.commit();
	}

	private void saveCaseRadioButtons() {
		// Same scheme as the type buttons: the third case button, mixed case, is implied when both
		// flags are false.
		onlyUpper = radioCase1.isChecked();
		onlyLower = radioCase2.isChecked();

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREFERENCE_ONLY_UPPER, onlyUpper);
		editor.putBoolean(PREFERENCE_ONLY_LOWER, onlyLower);
		editor.commit();
	}

	private void init() {
		length = prefs.getInt(PREFERENCE_LENGTH, 8);
		onlyLetters = prefs.getBoolean(PREFERENCE_ONLY_LETTERS, false);
		onlyNumbers = prefs.getBoolean(PREFERENCE_ONLY_NUMBERS, false);

		onlyUpper = prefs.getBoolean(PREFERENCE_ONLY_UPPER, false);
		// Lower case is the default when nothing is stored, so a first visit generates lower-case
		// passwords.
		onlyLower = prefs.getBoolean(PREFERENCE_ONLY_LOWER, true);

		seekBar.setProgress(length);

		radioType1.setChecked(onlyLetters);
		radioType2.setChecked(onlyNumbers);
		// The third button is checked exactly when neither flag is set: letters=false and
		// numbers=false checks it, while letters=true leaves it unchecked.
		radioType3.setChecked(!(onlyLetters || onlyNumbers));

		radioCase1.setChecked(onlyUpper);
		radioCase2.setChecked(onlyLower);
		radioCase3.setChecked(!(onlyUpper || onlyLower));
	}

	private void updatePassword() {
		// Length comes from the seek bar's current progress rather than from the length field.
		final String password = getRandom(seekBar.getProgress());
		final TextView passwordView = (TextView) findViewById(R.id.password);
		passwordView.setText(password);
	}

	private String getRandom(int length) {
		// The platform's default secure source, seeded by the system.
		SecureRandom random = new SecureRandom();
		boolean letters = onlyLetters;
		boolean numbers = onlyNumbers;
		// With neither restriction set, both character classes are enabled, giving a mix of
		// letters and digits; inside this branch both flags are false, so both ternaries yield
		// true.
		if (!(onlyLetters || onlyNumbers)) {
			numbers = onlyNumbers ? false : true;
			letters = onlyLetters ? false : true;
		}
		// With start and end both 0 and no character array, commons-lang draws from its default
		// character range, keeps only letters and/or digits as the two flags allow, and uses the
		// SecureRandom above as its source.
		String password = RandomStringUtils.random(length, 0, 0,
				letters, numbers, null, random);

		// Case is applied after generation, so digits are untouched; "a7Bc" becomes "A7BC" with
		// upper only, and with mixed case selected neither branch runs.
		if (onlyUpper) {
			password = password.toUpperCase();
		} else if (onlyLower) {
			password = password.toLowerCase();
		}

		return password;
	}
}
