package com.renlenix.wallet.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.adapters.IconAdapter;
import com.renlenix.wallet.database.DatabaseAdapter;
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
import java.util.List;

/**
 * Activity for editing a {@link Group}, or creating a new {@link Group}.
 */
public class EditGroup extends SecureActivity {

	/**
	 * {@link Group} to pass to this activity to edit.
	 */
	public static final String EXTRA_GROUP = "extra_group";

	// The group to edit or create.
	private Group group;

	// The icon adapter.
	private IconAdapter iconAdapter;

	// The list of deleted fields.
	private List<GroupField> deletedGroupFields = new ArrayList<GroupField>();

	// If creating a new group.
	private boolean isNew = true;

	// Header text.
	private TextView headerText;

	// The icon to display
	private ImageView icon;

	// The gallery containing icons.
	private Gallery gallery;

	// The layout containing fields to be displayed.
	private LinearLayout fields;

	// Group title
	private EditText title;

	// Buttons.
	private Button save;
	private Button cancel;
	private Button delete;
	private TextView add;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_group);

		this.headerText = (TextView) findViewById(R.id.header_text);
		this.icon = (ImageView) findViewById(R.id.icon);
		this.gallery = (Gallery) findViewById(R.id.gallery);
		this.fields = (LinearLayout) findViewById(R.id.fields);
		this.title = (EditText) findViewById(R.id.title);
		this.add = (TextView) findViewById(R.id.add_field);

		// Check passed parameters.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Without a group extra this activity creates a new group.
			Serializable s = bundle.getSerializable(EXTRA_GROUP);
			if (s != null) {
				this.isNew = false;
				this.group = (Group) s;
			}
		}

		this.iconAdapter = new IconAdapter();
		this.gallery.setAdapter(iconAdapter);
		gallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
									int position, long id) {
				setIcon(position);
			}
		});

		if (this.isNew) {
			setHeader(getString(R.string.edit_group_header_new_group));
			this.title.setText("");
			this.group = new Group();
			this.group.setTitle("");
			// Must run after the Group is created, because setIcon writes the icon name into it.
			// Position 0 makes the first gallery icon the default.
			this.setIcon(0);

			List<GroupField> groupFields = new ArrayList<GroupField>();
			group.setGroupFields(groupFields);
		} else {
			setHeader(getString(R.string.edit_group_header_edit_prefix) + " "
					+ group.getTitle());

			// Set the title to display.
			title.setText(this.group.getTitle());

			// Display the correct icon.
			int iconId = IconUtils.getDrawableResource(this, this.group.getIcon());
			this.icon.setImageResource(iconId);

			// Get the fields to display.
			DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
			List<GroupField> groupFields = new ArrayList<GroupField>();
			try {
				groupFields = databaseAdapter.getGroupFields(group.getId());
			} catch (CryptoException e) {
				// Unlike EditEntry, the activity stays open after a failure and shows the group
				// with no fields.
				makeToast(getString(R.string.crypto_problem));
			}
			group.setGroupFields(groupFields);
		}

		for (GroupField groupField : group.getGroupFields()) {
			addGroupField(groupField);
		}

		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GroupField groupField = new GroupField("", false, group.getId());
				addGroupField(groupField);
				// The row's watcher edits this object, so it must be in the group's list to be
				// validated and saved.
				group.getGroupFields().add(groupField);
			}
		});

		// Buttons.
		this.save = (Button) findViewById(R.id.save);
		save.setOnClickListener(new OnClickListener() {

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
		if (!this.isNew) {
			this.delete.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					delete();
				}
			});
		} else {
			delete.setVisibility(View.GONE);
		}

		// Set the background image with a pattern depending selected by user.
		BackgroundUtils.setBackground(findViewById(R.id.layout), this);
		BackgroundUtils.setHeaderBackground(
				findViewById(R.id.leather_header),
				findViewById(R.id.header_text), this);

		// Initially hide the keyboard by default.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Set up the Ad.
		AdView ad = (AdView) findViewById(R.id.ad);
		if (WalletApplication.hasProVersion) {
			ad.setVisibility(View.GONE);
		} else {
			ad.loadAd(new AdRequest());
			ad.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Delete a {@link Group}.
	 */
	@SuppressLint("NewApi")
	private void delete() {
		// Use a dialog to confirm deletion.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
		} else {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}
		builder.setTitle(getString(R.string.edit_group_delete_group_title));
		builder.setMessage(getString(R.string.edit_group_delete_group_text));

		// Positive should delete the group.
		builder.setPositiveButton(getString(R.string.edit_group_delete_positive),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DatabaseAdapter dba = new DatabaseAdapter(EditGroup.this);
						// The delete runs in a transaction, which ends with success only if
						// deleteGroup returns without throwing.
						dba.beginTransaction();
						boolean success = false;
						try {
							dba.deleteGroup(group.getId());
							success = true;
						} finally {
							dba.endTransaction(success);
						}
						EditGroup.this.finish();
					}
				});

		// Negative should not delete the group.
		builder.setNegativeButton(getString(R.string.edit_group_delete_negative), null);

		// Show the dialog.
		builder.show();
	}

	/**
	 * Add a group field.
	 *
	 * @param groupField
	 */
	private void addGroupField(final GroupField groupField) {
		final RelativeLayout row = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.edit_group_row, null);

		final EditText fieldText = (EditText) row.findViewById(R.id.field);
		fieldText.setText(groupField.getTitle());
		fieldText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				groupField.setTitle(fieldText.getText().toString());
			}
		});

		final ImageView hiddenView = (ImageView) row.findViewById(R.id.hidden);
		setHiddenImage(hiddenView, groupField.isHidden(), false);

		hiddenView.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				groupField.setHidden(!groupField.isHidden());
				setHiddenImage(hiddenView, groupField.isHidden(), true);
			}
		});

		final ImageView deleteView = (ImageView) row.findViewById(R.id.delete);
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
				// Removing it from the list keeps saveGroup from writing it back. Stored fields
				// are only queued here; the database delete waits for save, so cancel discards it.
				group.getGroupFields().remove(groupField);

				// For an existing field that was removed, an entry needs to
				// be added to the list of fields to delete.  For a new
				// field, this step can be skipped.
				if (groupField.getId() > 0) {
					deletedGroupFields.add(groupField);
				}
			}
		});

		// Show a line above the field if it is not the first one.
		View line = row.findViewById(R.id.line);
		if (fields.getChildCount() == 0) {
			line.setVisibility(View.GONE);
		} else {
			line.setVisibility(View.VISIBLE);
		}

		// Add the new field.
		this.fields.addView(row);
	}

	/**
	 * Updates the hidden field icon and performs various tasks depending on
	 * whether the field is hidden or visible.
	 *
	 * @param hiddenView The ImageView to change the image of.
	 * @param hidden   Whether the icon should be hidden view or visible view.
	 * @param showToast Whether a toast should be shown.
	 */
	private void setHiddenImage(ImageView hiddenView, boolean hidden, boolean showToast) {
		if (hidden) {
			hiddenView.setImageResource(R.drawable.eye_hidden);
			if (showToast) makeToast(getString(R.string.edit_group_field_hidden));
		} else {
			hiddenView.setImageResource(R.drawable.eye);
			if (showToast) makeToast(getString(R.string.edit_group_field_visible));
		}
	}

	/**
	 * Save a {@link Group} to the database.
	 */
	private void saveAndClose() {
		DatabaseAdapter dba = new DatabaseAdapter(this);
		dba.beginTransaction();
		boolean success = false;
		try {
			// First delete any fields to delete.
			for (GroupField groupField : deletedGroupFields) {
				// Deletes run inside the save transaction. If validation below fails, the
				// transaction ends without success and the list is kept, so the next save tries
				// them again.
				dba.deleteGroupField(groupField.getId());
			}

			// Group's title must not be empty or whitespace only.
			String groupTitle = this.title.getText().toString().trim();
			if (groupTitle.length() == 0) {
				makeToast(getString(R.string.edit_group_title_empty));
				// Returning skips finish() so the user can correct the title. finally still ends
				// the transaction.
				return;
			}

			// Field titles must not be empty or whitespace only.
			for (GroupField groupField : group.getGroupFields()) {
				// Every remaining field needs a non-blank name, including rows just added with an
				// empty title.
				String fieldTitle = groupField.getTitle().trim();
				if (fieldTitle.length() == 0) {
					makeToast(getString(R.string.edit_group_field_empty));
					return;
				}
			}

			this.group.setTitle(groupTitle);

			dba.saveGroup(group);
			success = true;
		} catch (CryptoException e) {
			makeToast(getString(R.string.crypto_problem));
		} finally {
			dba.endTransaction(success);
		}

		// Reached after a successful save or a crypto failure, but not after a validation failure.
		EditGroup.this.finish();
	}

	private void setHeader(String header) {
		this.headerText.setText(header);
	}

	/**
	 * Set an icon from its position in the gallery.
	 *
	 * @param position The position of the icon within the gallery.
	 */
	private void setIcon(int position) {
		// The adapter item is a drawable resource id. getString on it yields the resource's file
		// path.
		int drawableId = (Integer) this.iconAdapter.getItem(position);

		String fullIconPath = getString(drawableId);
		// The base name is kept without folder or extension, e.g. "res/drawable/key.png" gives
		// "key". A path with no "." would make substring throw.
		String iconString = fullIconPath.substring(fullIconPath.lastIndexOf("/") + 1,
				fullIconPath.lastIndexOf("."));
		this.group.setIcon(iconString);

		this.icon.setImageResource(drawableId);
	}
}
