/*
 * Shows one stored entry read-only. onResume, once the security check inherited from
 * SecureActivity has passed, loads the entry whose id came in the intent, its group and its
 * fields, and rebuilds the field table from scratch. Each non-blank field becomes a row that
 * copies its value to the clipboard when tapped; hidden fields get an eye icon that flips the
 * field's displaying flag and its masking through setDisplayingPasswordImage. The edit button
 * hands the loaded entry and group to EditEntry, and ads load only when the static pro flag set by
 * Unlock is false.
 */
package com.renlenix.wallet.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Entry;
import com.renlenix.wallet.pojo.Field;
import com.renlenix.wallet.pojo.Group;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.IconUtils;
import com.renlenix.wallet.util.clipboard.ClipboardController;
import com.renlenix.wallet.util.security.CryptoException;
import com.renlenix.wallet.util.security.SecureActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * Allows user to view the details of a single entry.
 */
public class ViewEntry extends SecureActivity {

	protected static final String TAG = ViewEntry.class.getSimpleName();
	
	/**
	 * Intent extra with the entry's database id; a missing extra reads as 0, which onResume then
	 * looks up like any other id.
	 */
	public static final String EXTRA_ENTRY_ID = "extra_entry_id";
	
	private TextView headerText;
	private TableLayout table;
	private TextView notes;
	private Button edit;
	private Button cancel;
	
	private Entry entry;
	private Group group;
	/**
	 * Reset in onResume and set by addField when at least one row is added; it decides whether the
	 * table is shown at all.
	 */
	private boolean hasFields;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_entry);
        
        AdView ad = (AdView) findViewById(R.id.ad);
        // Static flag set in Unlock.onResume; ads are requested only when the pro package was not
        // found.
        if (WalletApplication.hasProVersion) {
        	ad.setVisibility(View.GONE);
        } else {
            ad.loadAd(new AdRequest());
        	ad.setVisibility(View.VISIBLE);
        }
        
        BackgroundUtils.setBackground(findViewById(R.id.layout), this);
        BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header), findViewById(R.id.header_text), this);
	}
	
	/* (non-Javadoc)
	 * @see com.renlenix.wallet.util.security.SecureActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// passedSecurityCheck comes from SecureActivity; when it is false nothing is loaded or
		// wired.
		if (passedSecurityCheck) {
			try {
				table = (TableLayout) findViewById(R.id.table);
				// Everything is rebuilt on each resume, so old rows are cleared first; returning
				// from EditEntry then shows the saved values.
				table.removeAllViews();
				
				long entryId = getIntent().getLongExtra(EXTRA_ENTRY_ID, 0); // default to 0
				DatabaseAdapter dba = new DatabaseAdapter(this);
				entry = dba.findEntryById(entryId);
				
				if (entry == null) {
					// An id with no matching entry closes the screen.
					finish();
				} else {
					
					headerText = (TextView) findViewById(R.id.header_text);
					headerText.setText(entry.getTitle());
					
					// Set the image associated with the group associated with this entry
					group = dba.findGroupById(entry.getGroupId());
					
					// The group's icon name is mapped to a drawable id and drawn left of the entry
					// title.
					int resId = IconUtils.getDrawableResource(this, group.getIcon());
					headerText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
					headerText.setCompoundDrawablePadding(5);
					
					notes = (TextView) findViewById(R.id.notes);
					notes.setText(entry.getNotes());
					// Blank notes get no tap listener, so no empty text is copied.
					if (entry.getNotes().trim().length() > 0) {
						notes.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								ClipboardController.setText(ViewEntry.this, entry.getNotes());
								makeToast(getString(R.string.view_entry_notes_copied));
							}
						});
					}
					
					hasFields = false;
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					// The alphabetical_fields preference, default false, chooses the ordering of
					// the fields getEntryFields returns.
					boolean alphabetical = prefs.getBoolean("alphabetical_fields", false);
					
					// The fields are stored on the entry object, so the Entry later passed to
					// EditEntry carries them.
					entry.setFields(dba.getEntryFields(entry.getId(), alphabetical));
					for (Field field : entry.getFields()) {
						addField(field);
					}
					
					if (hasFields) {
						table.setVisibility(View.VISIBLE);
					} else {
						table.setVisibility(View.GONE);
					}
					
					edit = (Button) findViewById(R.id.edit);
					edit.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(ViewEntry.this, EditEntry.class);
							// The loaded objects themselves go in as extras, so EditEntry receives
							// the state as of this resume.
							i.putExtra("extra_entry", entry);
							i.putExtra("extra_group", group);
							startActivity(i);
						}
					});
					
					cancel = (Button) findViewById(R.id.cancel);
					cancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					});
				}
				
			} catch (CryptoException e) {
				// On a CryptoException the screen closes after the toast instead of staying open
				// half filled.
				makeToast(getString(R.string.crypto_problem));
				finish();
			}
		}
	}
	
	/**
	 * Adds a row to the table for a field associated with the entry. If the field was marked as Hidden, then the
	 * value will be obscured by default.
	 * 
	 * @param field the field to add
	 */
	private void addField(final Field field) {
		// Fields with a null or blank value produce no row and do not count toward hasFields.
		if (field.getValue() != null && field.getValue().trim().length() > 0) {
			hasFields = true;
			
			TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.view_entry_row, null);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The tap copies the real value even while the field is masked on screen.
					ClipboardController.setText(ViewEntry.this, field.getValue());
					makeToast(field.getTitle() + " " + getString(R.string.view_entry_field_copied_suffix));
				}
			});
			
			TextView fieldNameText = (TextView) row.findViewById(R.id.field_name);
			fieldNameText.setText(field.getTitle());
			
			final ImageView showPasswordView = (ImageView) row.findViewById(R.id.hidden);
			final TextView fieldValueText = (TextView) row.findViewById(R.id.field_value);
			fieldValueText.setText(field.getValue());
			
			if (field.isHidden()) {
				showPasswordView.setVisibility(View.VISIBLE);
				
				// Set correct password view icon
				setDisplayingPasswordImage(field, showPasswordView, fieldValueText);
				
				showPasswordView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Flips the field's own flag and recomputes icon and masking from it, so
						// repeated taps alternate between shown and masked.
						field.setDisplayingPassword(!field.isDisplayingPassword());
						setDisplayingPasswordImage(field, showPasswordView, fieldValueText);
					}
				});
				
				PasswordTransformationMethod transformation = new PasswordTransformationMethod();
				fieldValueText.setTransformationMethod(transformation);
			} else {
				showPasswordView.setVisibility(View.INVISIBLE);
			}
			
			// Add divider if this is not the first row added
			if (table.getChildCount() > 0) {
				TextView v = (TextView) getLayoutInflater().inflate(R.layout.view_entry_row_line, null);
				table.addView(v);
			}
			
			table.addView(row);
		}
	}
	
	/**
	 * Sets the password show/hide icon to the appropriate image for the provided field's isDisplayingPassword
	 * setting.
	 * 
	 * @param field
	 * @param imageView the password show/hide ImageView
	 * @param passwordView
	 */
	private void setDisplayingPasswordImage(Field field, ImageView imageView, TextView passwordView) {
		// Set proper image
		if (field.isDisplayingPassword()) {
			imageView.setImageResource(R.drawable.eye);
			// A null transformation method shows the value as plain text; the open eye marks this
			// shown state.
			passwordView.setTransformationMethod(null);
		} else {
			imageView.setImageResource(R.drawable.eye_hidden);
			passwordView.setTransformationMethod(new PasswordTransformationMethod());
		}
	}
}
