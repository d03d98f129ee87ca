/*
 * Lists the entries of one group and routes the user to view, edit, add or delete them. onResume,
 * after the SecureListActivity check passes, loads the group by the id in the intent, sets the
 * header and buttons, and fills a ViewGroupAdapter with that group's entries. A tap opens
 * ViewEntry, and a long press opens a context menu whose choices act on the entry at the pressed
 * position. Deletion asks for confirmation, then removes the entry from both the database and the
 * adapter. Ads load only when Unlock found no pro package.
 */
package com.renlenix.wallet.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.adapters.ViewGroupAdapter;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Entry;
import com.renlenix.wallet.pojo.Group;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.IconUtils;
import com.renlenix.wallet.util.security.CryptoException;
import com.renlenix.wallet.util.security.SecureListActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.List;

/**
 * Allows user to view entries associated with a group.
 */
public class ViewGroup extends SecureListActivity {

	/**
	 * Intent extra carrying the group's database id; when absent it reads as 0.
	 */
	public static final String EXTRA_GROUP_ID = "extra_group_id";
	
	private TextView headerText;
	private Button edit;
	private Button add;
	
	/**
	 * Rebuilt by populateAdapter on every resume; list clicks and context menu actions look
	 * entries up in it by position.
	 */
	private ViewGroupAdapter adapter;
	private Group group;
	
	/**
	 * Context menu item ids; onContextItemSelected switches on them and passes any other id to the
	 * superclass.
	 */
	private static final int CM_VIEW = 100;
	private static final int CM_EDIT = 101;
	private static final int CM_DELETE = 102;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_group);
        
        AdView ad = (AdView) findViewById(R.id.ad);
        if (WalletApplication.hasProVersion) {
        	ad.setVisibility(View.GONE);
        } else {
            ad.loadAd(new AdRequest());
        	ad.setVisibility(View.VISIBLE);
        }
        
        BackgroundUtils.setBackground(findViewById(R.id.layout), this);
        BackgroundUtils.setBackground(getListView(), this);
        BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header), findViewById(R.id.header_text), this);
        
        // A long press on a list row then calls onCreateContextMenu.
        registerForContextMenu(getListView());
    }
	
	/* (non-Javadoc)
	 * @see com.renlenix.wallet.util.security.SecureListActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Without a passed security check nothing is loaded or wired.
		if (passedSecurityCheck) {
			try {
				// Get the group to display
				long groupId = getIntent().getLongExtra(EXTRA_GROUP_ID, 0); // default to 0
				DatabaseAdapter dba = new DatabaseAdapter(this);
				group = dba.findGroupById(groupId);
				
				if (group == null) {
					// An id with no matching group closes the screen.
					finish();
				} else {
					headerText = (TextView) findViewById(R.id.header_text);
					headerText.setText(group.getTitle());
					
					int resId = IconUtils.getDrawableResource(this, group.getIcon());
					headerText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
					headerText.setCompoundDrawablePadding(5);
					
					edit = (Button) findViewById(R.id.edit_group);
					edit.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(ViewGroup.this, EditGroup.class);
							// The Group object is passed whole, so EditGroup receives the state
							// loaded in this resume.
							i.putExtra("extra_group", group);
							startActivity(i);
						}
					});
					
					add = (Button) findViewById(R.id.add_entry);
					add.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(ViewGroup.this, EditEntry.class);
							// Only the group is sent, with no entry extra, unlike the edit path in
							// onContextItemSelected, which sends both.
							i.putExtra("extra_group", group);
							startActivity(i);
						}
					});
					
					// Runs on every resume after the header and buttons are set, so entries added
					// or edited elsewhere appear on return.
					populateAdapter();
				}
			} catch (CryptoException e) {
				// Unlike ViewEntry, a CryptoException here leaves the screen open with only a
				// toast.
				makeToast(getString(R.string.crypto_problem));
			}
		}
	}
	
	/**
	 * Sets up the ListView.
	 * 
	 * @throws CryptoException
	 */
	private void populateAdapter() throws CryptoException {
		DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
		// Fetches the entries for this group's id; a new adapter replaces the previous one each
		// time.
		List<Entry> entries = databaseAdapter.getAllEntries(group.getId());
		
		adapter = new ViewGroupAdapter(entries);
		setListAdapter(adapter);
	}
	
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(this, ViewEntry.class);
		// The adapter position maps straight to an Entry; only its id is passed, and ViewEntry
		// reloads the entry from the database.
		intent.putExtra(ViewEntry.EXTRA_ENTRY_ID, ((Entry)adapter.getItem(position)).getId());
		startActivity(intent);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CM_VIEW, 0, getString(R.string.view_group_view));
		menu.add(0, CM_EDIT, 0, getString(R.string.view_group_edit));
		menu.add(0, CM_DELETE, 0, getString(R.string.view_group_delete));
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent;
		
		// The menu was registered on the list view, so its info is an AdapterContextMenuInfo whose
		// position indexes the adapter.
		AdapterContextMenuInfo acmi = (AdapterContextMenuInfo)item.getMenuInfo();
		// Looked up before the switch, so the entry is read for every menu item, including ids
		// handled by the superclass.
		final Entry entry = (Entry)adapter.getItem(acmi.position);
		
		switch (item.getItemId()) {
        case CM_VIEW:
        	intent = new Intent(this, ViewEntry.class);
        	intent.putExtra(ViewEntry.EXTRA_ENTRY_ID, entry.getId());
    		startActivity(intent);
    		break;
    		
        case CM_EDIT:
        	intent = new Intent(this, EditEntry.class);
        	intent.putExtra("extra_group", group);
        	intent.putExtra("extra_entry", entry);
    		startActivity(intent);
    		break;
    		
        case CM_DELETE:
        	// Does not delete yet; it opens a confirmation dialog first.
        	delete(entry);
        	break;

        default:
             // Unknown ids are left to the superclass, and its result is returned.
             handled = super.onContextItemSelected(item);
	    }
		
		return handled;
	}
	
	/**
	 * Persistently deletes the entry from the database.
	 * 
	 * @param entry the entry to delete
	 */
	@SuppressLint("NewApi")
	private void delete(final Entry entry) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		int sdkVersion = Build.VERSION.SDK_INT;
		// setIconAttribute exists from API 11 (Honeycomb); older versions get the fixed drawable,
		// hence the NewApi suppression.
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
		} else {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}
		
		builder.setTitle(getString(R.string.view_group_delete_title));
		builder.setMessage(getString(R.string.view_group_delete_text));
		builder.setPositiveButton(getString(R.string.view_group_delete_positive), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DatabaseAdapter dba = new DatabaseAdapter(ViewGroup.this);
		    	dba.deleteEntry(entry.getId());
		    	// The database row is deleted first, then the entry is removed from the adapter so
		    	// the list updates without reloading.
		    	ViewGroup.this.adapter.remove(entry);
			}
		});
		// A null listener makes the negative button simply dismiss the dialog, leaving the entry
		// untouched.
		builder.setNegativeButton(getString(R.string.view_group_delete_negative), null);
		builder.show();
	}
}
