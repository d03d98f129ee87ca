package com.renlenix.wallet.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Entry;
import com.renlenix.wallet.pojo.Field;
import com.renlenix.wallet.pojo.Group;
import com.renlenix.wallet.pojo.GroupField;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.IconUtils;
import com.renlenix.wallet.util.security.CryptoException;
import com.renlenix.wallet.util.security.SecureActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity for editing a {@link Entry}, or creating a new {@link Entry}
 */
public class EditEntry extends SecureActivity {

	/**
	 * {@link Entry} to pass to this activity to edit.
	 */
	public static final String EXTRA_ENTRY = "extra_entry";

	/**
	 * {@link Group} to pass if creating a new {@link Entry}.
	 */
	public static final String EXTRA_GROUP = "extra_group";

	/**
	 * Position of the row whose password generator is open, kept while the screen is recreated.
	 */
	private static final String STATE_GENERATOR_ROW = "generator_row";

	// The group to add a new entry to.
	private Group group;

	// The entry to edit.
	private Entry entry;

	// If creating a new entry.
	private boolean isNew = true;

	// Header text.
	private TextView headerText;

	// The icon to display.
	private ImageView icon;

	// The entry title.
	private EditText title;

	// The entry notes.
	private EditText notes;

	// The fields layout containing fields to be displayed.
	private LinearLayout fields;

	// The field currently clicked on to generate, or null if none clicked.
	private EditText generatorClickedField;

	// Buttons
	private Button save;
	private Button cancel;
	private Button delete;
	private TextView add;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_entry);

		this.headerText = (TextView) findViewById(R.id.header_text);
		this.icon = (ImageView) findViewById(R.id.icon);
		this.title = (EditText) findViewById(R.id.title);
		this.notes = (EditText) findViewById(R.id.notes);
		this.fields = (LinearLayout) findViewById(R.id.fields);
		this.add = (TextView) findViewById(R.id.add_field);

		// Check passed parameters.
		Bundle bundle = getIntent().getExtras();
		// EXTRA_GROUP must be supplied even when editing, because the group id and icon are read
		// from it below without a null check.
		if (bundle != null) {
			Serializable entrySerializable = bundle.getSerializable(EXTRA_ENTRY);
			// An entry extra switches to edit mode; without one a blank entry is built for the
			// group.
			if (entrySerializable != null) {
				this.isNew = false;
				this.entry = (Entry) entrySerializable;
			}

			Serializable groupSerializable = bundle.getSerializable(EXTRA_GROUP);
			if (groupSerializable != null) {
				this.group = (Group) groupSerializable;
			}
		}

		// All fields for an entry.
		DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
		List<GroupField> groupFields = new ArrayList<GroupField>();
		try {
			// On failure the list stays the empty one created above. finish() only schedules
			// closing, so the rest of onCreate still runs with no group fields.
			groupFields = databaseAdapter.getGroupFields(this.group.getId());
		} catch (CryptoException e) {
			makeToast(getString(R.string.crypto_problem));
			finish();
		}

		// A blank list of fields to display.
		List<Field> fields = new ArrayList<Field>();

		if (this.isNew) {
			// Set header text.
			headerText.setText(getString(R.string.edit_entry_new_entry));

			// Set the title and notes to display.
			title.setText("");
			notes.setText("");

			// Create a blank entry to fill.
			this.entry = new Entry();
			this.entry.setGroupId(this.group.getId());

			// All the fields of course are blank.
			for (GroupField groupField : groupFields) {
				// Copying the group field id makes addField treat this as a group-defined field,
				// so its name is locked and it has no delete control.
				Field f = new Field(groupField.getTitle(), groupField.isHidden(),
						this.group.getId(), "");
				f.setGroupFieldId(groupField.getId());
				fields.add(f);
			}
		} else {
			// Set header text.
			headerText.setText(getString(R.string.edit_entry_edit_title_prefix)
					+ " " + entry.getTitle());

			// Set the title and notes to display.
			title.setText(this.entry.getTitle());
			notes.setText(this.entry.getNotes());

			// The fields in the entry.
			fields = new ArrayList<Field>();
			try {
				// This replaces the list declared above. On failure the empty list remains and the
				// entry shows only blank group fields.
				fields = databaseAdapter.getEntryFields(this.entry.getId(), false);
			} catch (CryptoException e) {
				makeToast(getString(R.string.crypto_problem));
				finish();
			}

			// Any fields not in the entry (e.g. added since) should be
			// added to the display.
			for (GroupField groupField : groupFields) {
				// Group fields are matched by group field id. A group field added after this entry
				// was saved still gets a blank row, so every group field is always shown.
				boolean found = false;
				for (Field field : fields) {
					if (field.getGroupFieldId() == groupField.getId()) {
						found = true;
						break;
					}
				}
				if (!found) {
					Field f = new Field(groupField.getTitle(),
							groupField.isHidden(), this.group.getId(), "");
					f.setGroupFieldId(groupField.getId());
					fields.add(f);
				}
			}
		}

		// If the fields should be alphabetical.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean alphabetical = prefs.getBoolean("alphabetical_fields", false);
		if (alphabetical) {
			// Sorting uses Field's natural ordering. It runs before setFields, so the rows and the
			// entry's list are in the same order.
			Collections.sort(fields);
		}

		// Set the fields in the entry.
		this.entry.setFields(fields);

		// Display fields
		for (Field field : this.entry.getFields()) {
			addField(field);
		}
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_GENERATOR_ROW)) {
			View row = this.fields.getChildAt(savedInstanceState.getInt(STATE_GENERATOR_ROW));
			// A custom row added before the screen was recreated is not rebuilt.
			if (row != null) {
				generatorClickedField = (EditText) row.findViewById(R.id.field_value);
			}
		}

		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// No group field id is set here. addField treats a field as custom unless that id
				// is positive, so this row gets an editable name and hidden/delete controls.
				Field field = new Field("", false, group.getId(), "");
				addField(field);
				// The row's watchers write into this same object, so it must also be in the
				// entry's list for saveAndClose to validate and save it.
				entry.getFields().add(field);
			}
		});

		int iconId = IconUtils.getDrawableResource(this, this.group.getIcon());
		this.icon.setImageResource(iconId);

		// Buttons.
		this.save = (Button) findViewById(R.id.save);
		this.save.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				saveAndClose();
			}
		});

		this.cancel = (Button) findViewById(R.id.cancel);
		this.cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				finish();
			}
		});

		this.delete = (Button) findViewById(R.id.delete);
		// A new entry has nothing stored yet, so the delete button is removed rather than wired.
		if (!this.isNew) {
			this.delete.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					delete();
				}
			});
		} else {
			delete.setVisibility(View.GONE);
		}

		// Set up the Ad.
		AdView ad = (AdView) findViewById(R.id.ad);
		if (WalletApplication.hasProVersion) {
			ad.setVisibility(View.GONE);
		} else {
			ad.loadAd(new AdRequest());
			ad.setVisibility(View.VISIBLE);
		}

		// Set the background image with a pattern depending selected by user.
		BackgroundUtils.setBackground(findViewById(R.id.layout), this);
		BackgroundUtils.setHeaderBackground(
				findViewById(R.id.leather_header),
				findViewById(R.id.header_text), this);

		// Always hide the keyboard initially.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Add a {@link Field} to the screen.
	 *
	 * @param field
	 */
	private void addField(final Field field) {
		// Inflate the row layout.
		final RelativeLayout row = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.edit_entry_row, null);

		// A field created from an existing {@link GroupField} should not have
		// its name change, and hidden/delete buttons should be invisible.
		boolean isExistingField = field.getGroupFieldId() > 0;

		final EditText fieldName = (EditText) row.findViewById(R.id.field_name);
		fieldName.setText(field.getTitle());
		// A name tied to a group field is both disabled and unfocusable so it cannot be edited
		// here.
		fieldName.setEnabled(!isExistingField);
		fieldName.setFocusable(!isExistingField);

		fieldName.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// The Field object is the model: every keystroke updates it, and saveAndClose
				// reads only these objects, not the views.
				field.setTitle(fieldName.getText().toString());
			}
		});

		final EditText fieldValue = (EditText) row.findViewById(R.id.field_value);
		// Password type with visible char
		fieldValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		fieldValue.setText(field.getValue());
		fieldValue.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				field.setValue(fieldValue.getText().toString());
			}
		});

		final ImageView generator = (ImageView) row.findViewById(R.id.generator);
		generator.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keep track of the field clicked on.
				generatorClickedField = fieldValue;

				// Open the password generator activity.
				Intent i = new Intent(EditEntry.this, GeneratePassword.class);
				// The request code is not checked in onActivityResult, so any OK result is treated
				// as a generated password.
				startActivityForResult(i, 0);
			}
		});

		final ImageView hiddenView = (ImageView) row.findViewById(R.id.hidden);
		if (isExistingField) {
			// INVISIBLE keeps the icon's space so rows stay aligned. For group fields the hidden
			// flag comes from the group, and the generator is offered only when it is set.
			hiddenView.setVisibility(View.INVISIBLE);
			if (field.isHidden()) {
				generator.setVisibility(View.VISIBLE);
			} else {
				generator.setVisibility(View.GONE);
			}
		} else {
			hiddenView.setVisibility(View.VISIBLE);
			setHiddenImage(hiddenView, field.isHidden(), false, generator);

			hiddenView.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					field.setHidden(!field.isHidden());
					setHiddenImage(hiddenView, field.isHidden(), true, generator);
				}
			});
		}

		final ImageView deleteView = (ImageView) row.findViewById(R.id.delete);
		if (isExistingField) {
			// INVISIBLE rather than GONE keeps group-field rows the same width as custom rows.
			deleteView.setVisibility(View.INVISIBLE);
		} else {
			deleteView.setVisibility(View.VISIBLE);
			deleteView.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					// The first element in the layout should not have a line
					// above it; however, since this view will be deleted,
					// the next element should have one, if it exists.
					if (fields.getChildAt(0) == row && fields.getChildCount() > 1)
						((RelativeLayout) fields.getChildAt(1)).findViewById(R.id.line)
								.setVisibility(View.GONE);

					// Delete the field.
					fields.removeView(row);

					// An existing field is deleted from the database right
					// away; a new field is only removed from the entry.
					if (field.getId() > 0) {
						DatabaseAdapter dba = new DatabaseAdapter(EditEntry.this);
						dba.deleteField(field.getId());
					} else {
						entry.getFields().remove(field);
					}
				}
			});
		}

		// Show a line above the field if it is not the first one.
		View line = row.findViewById(R.id.line);
		// The child count is taken before addView, so only the first row added gets no separator
		// line.
		if (fields.getChildCount() == 0) {
			line.setVisibility(View.GONE);
		} else {
			line.setVisibility(View.VISIBLE);
		}

		// Add the new field.
		this.fields.addView(row);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (generatorClickedField != null) {
			outState.putInt(STATE_GENERATOR_ROW, fields.indexOfChild((View) generatorClickedField.getParent()));
		}
	}

	/**
	 * Use the generated password.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && generatorClickedField != null) {
			String password = data.getStringExtra("extra_password");
			// setText fires the box's TextWatcher, so the generated password also lands in the
			// Field.
			this.generatorClickedField.setText(password);
		}
	}

	/**
	 * Updates the hidden field icon and performs various tasks depending on
	 * whether the field is hidden or visible.
	 *
	 * @param hiddenView The ImageView to change the image of.
	 * @param hidden   Whether the icon should be hidden view or visible view.
	 * @param showToast Whether a toast should be shown.
	 * @param generator An ImageView of the password generator to show or hide.
	 */
	private void setHiddenImage(ImageView hiddenView, boolean hidden, boolean showToast,
								ImageView generator) {
		if (hidden) {
			hiddenView.setImageResource(R.drawable.eye_hidden);
			// The generator is shown only for hidden fields and goes away when a field is made
			// visible.
			generator.setVisibility(View.VISIBLE);
			if (showToast) makeToast(getString(R.string.edit_entry_field_hidden));
		} else {
			hiddenView.setImageResource(R.drawable.eye);
			generator.setVisibility(View.GONE);
			if (showToast) makeToast(getString(R.string.edit_entry_field_visible));
		}
	}

	/**
	 * Save the {@link Entry} in the database.
	 */
	private void saveAndClose() {
		DatabaseAdapter dba = new DatabaseAdapter(this);
		// Every path, including the validation returns, passes through finally and ends the
		// transaction. A validation failure ends it without success.
		dba.beginTransaction();
		boolean success = false;
		try {
			// Entry's title must not be empty or whitespace only.
			String entryTitle = title.getText().toString().trim();
			if (entryTitle.length() == 0) {
				makeToast(getString(R.string.edit_entry_title_empty));
				// Returning here skips finish(), so the user stays on the screen to correct the
				// title.
				return;
			}

			// Field titles must not be empty or whitespace only.
			for (Field field : entry.getFields()) {
				// All fields are checked, including custom fields added with an empty name. One
				// blank name blocks the whole save.
				String fieldTitle = field.getTitle().trim();
				if (fieldTitle.length() == 0) {
					makeToast(getString(R.string.edit_entry_field_empty));
					return;
				}
			}

			this.entry.setTitle(entryTitle);
			this.entry.setNotes(this.notes.getText().toString());

			dba.saveEntry(this.entry);
			success = true;
		} catch (CryptoException e) {
			makeToast(getString(R.string.crypto_problem));
		} finally {
			dba.endTransaction(success);
		}

		// Reached after a successful save or a crypto failure, but not after a validation failure.
		EditEntry.this.finish();
	}

	/**
	 * Delete a {@link Entry}.
	 */
	@SuppressLint("NewApi")
	private void delete() {

		// Use a dialog to confirm deletion.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// setIconAttribute exists only from API 11, hence the version check and the SuppressLint
		// annotation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
		} else {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}
		builder.setTitle(getString(R.string.edit_entry_delete_entry_title));
		builder.setMessage(getString(R.string.edit_entry_delete_entry_text));

		// Positive should delete the entry.
		builder.setPositiveButton(getString(R.string.edit_entry_delete_positive),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DatabaseAdapter dba = new DatabaseAdapter(EditEntry.this);
						dba.deleteEntry(entry.getId());
						EditEntry.this.finish();
					}
				});

		// Negative should not delete the entry.
		builder.setNegativeButton(getString(R.string.edit_entry_delete_negative), null);

		// Show the dialog.
		builder.show();
	}
}
