/*
 * Main list screen of the wallet: it shows the stored groups, opens, edits or deletes them, and
 * holds the buttons for adding, settings, search and help. onCreate sets up ads and backgrounds
 * and, when DropboxManager reports that authentication is needed, starts the Dropbox sign-in;
 * onResume then completes that sign-in and stores the token pair in the default shared
 * preferences. The rest of onResume runs only once the inherited security check has passed. It
 * sends the user to Maintenance until the new-encryption flag is set; otherwise it wires the
 * controls, loads the list and forwards any pending search query. Opening the sliding drawer, or
 * pressing Back, locks the wallet and returns to Unlock.
 */
package com.renlenix.wallet.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.adapters.GroupsAdapter;
import com.renlenix.wallet.client.DropboxManager;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Group;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.LogUtil;
import com.renlenix.wallet.util.security.CryptoException;
import com.renlenix.wallet.util.security.SecureListActivity;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class Groups extends SecureListActivity {

	private final static String TAG = Groups.class.getSimpleName();

	private GroupsAdapter groupsAdapter;

	private SlidingDrawer drawer;
	private ImageView help;

	/**
	 * Context menu item ids, matched again in onContextItemSelected.
	 */
	private final static int CM_VIEW = 100;
	private final static int CM_EDIT = 101;
	private final static int CM_DELETE = 102;

	private DropboxAPI<AndroidAuthSession> dbApi;

	@Override
	public void onCreate(Bundle icicle) {
		LogUtil.i(TAG, "onCreate: " + TAG);
		super.onCreate(icicle);
		setContentView(R.layout.groups);

		final AdView ad = (AdView) findViewById(R.id.ad);
		// The ad view is hidden for the pro version and loads an ad only otherwise.
		if (WalletApplication.hasProVersion) {
			ad.setVisibility(View.GONE);
		} else {
			ad.loadAd(new AdRequest());
			ad.setVisibility(View.VISIBLE);
		}

		help = (ImageView) findViewById(R.id.help);

		// A long press on a list row then goes through onCreateContextMenu and
		// onContextItemSelected.
		registerForContextMenu(getListView());

		BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header),
				findViewById(R.id.header_text), this);
		BackgroundUtils.setBackground(getListView(), this);
		BackgroundUtils.setBackground(findViewById(R.id.layout), this);

		TextView header = (TextView) findViewById(R.id.header_text);
		header.setText(getString(R.string.groups_header));

		final DropboxManager dropboxManager = DropboxManager
				.getInstance(getApplicationContext());
		dbApi = dropboxManager.getDropboxApi();
		// Authentication is only started here; it completes when the user comes back and onResume
		// sees a successful session.
		if (dropboxManager.requiresAuthentication()) {
			dbApi.getSession().startAuthentication(this);
		}
	}

	@Override
	public void onResume() {
		LogUtil.i(TAG, "onResume: " + TAG);
		super.onResume();

		// An IllegalStateException while finishing authentication is only logged, and in that case
		// no token keys are written.
		if (dbApi.getSession().authenticationSuccessful()) {
			try {
				dbApi.getSession().finishAuthentication();

				AccessTokenPair tokens = dbApi.getSession()
						.getAccessTokenPair();

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("com.renlenix.wallet.PREFERENCE_APP_KEY", tokens.key);
				editor.putString("com.renlenix.wallet.PREFERENCE_APP_SECRET",
						tokens.secret);
				editor.commit();
			} catch (IllegalStateException e) {
				Log.e(TAG, "Error authenticating", e);
			}
		}

		// passedSecurityCheck comes from the inherited secure activity; until it is true none of
		// the controls below are wired and no list adapter is set.
		if (passedSecurityCheck) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			boolean newEncryption = prefs.getBoolean("new_encryption_algorithm",
					false);

			// Data stored under the older encryption is handled first, so the Maintenance screen
			// is started instead of showing the list.
			if (!newEncryption) {
				Intent maintain = new Intent(this, Maintenance.class);
				startActivity(maintain);
			} else {
				// Listeners are set on every resume; each setOnClickListener call replaces the
				// previous listener, so repeated resumes do not stack handlers.
				Button add = (Button) findViewById(R.id.add_group);
				add.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(Groups.this,
								EditGroup.class);
						startActivity(intent);
					}
				});

				Button settings = (Button) findViewById(R.id.settings);
				settings.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent settings = new Intent(Groups.this,
								Settings.class);
						startActivity(settings);
					}
				});

				Button search = (Button) findViewById(R.id.search);
				search.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Groups.this.startSearch(null, false, null, false);
					}
				});

				drawer = (SlidingDrawer) findViewById(R.id.drawer);
				drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
					public void onDrawerOpened() {
						final SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(Groups.this);
						boolean isSoundOn = prefs.getBoolean("sound_on", true);
						if (isSoundOn) {
							// The lock sound plays on its own thread at low volume, and the player
							// releases itself once playback completes.
							new Thread(new Runnable() {
								public void run() {
									MediaPlayer mp = MediaPlayer.create(
											Groups.this, R.raw.lock);
									mp.setVolume(0.1f, 0.1f);
									mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										public void onCompletion(MediaPlayer player) {
											player.release();
										}
									});
									mp.start();
								}
							}).start();
						}

						// Locking order: end the session, start Unlock with CLEAR_TOP so that any
						// Unlock already in the task comes forward with the activities above it
						// cleared, then finish this screen.
						WalletApplication.session.logout(true);

						Intent intent = new Intent(Groups.this, Unlock.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);

						finish();
					}
				});

				help.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent help = new Intent(Groups.this, Help.class);
						startActivity(help);
					}
				});

				// The list is rebuilt on each resume, so groups added or edited on other screens
				// appear when the user returns.
				populateAdapter();

				// A search started from this screen comes back as an ACTION_SEARCH intent, and its
				// query is handed on to SearchResults.
				if (Intent.ACTION_SEARCH
						.equals(getIntent().getAction())) {
					String query = getIntent().getStringExtra(
							SearchManager.QUERY);
					if (query != null) {
						// remove the query so that it isn't reused after the
						// search results have been left
						getIntent().removeExtra(SearchManager.QUERY);

						Intent searchResults = new Intent(this,
								SearchResults.class);
						searchResults.putExtra(
								"extra_search_term", query);
						startActivity(searchResults);
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		LogUtil.i(TAG, "onPause: " + TAG);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back does not leave the screen. It opens the drawer, which locks the wallet. The drawer
		// is only there once onResume has wired the screen.
		if (drawer != null) {
			drawer.open();
		}
	}

	private void populateAdapter() {
		DatabaseAdapter adapter = new DatabaseAdapter(this);
		List<Group> groups = new ArrayList<Group>();
		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Sort order comes from the alphabetical_groups preference, which defaults to false.
			boolean alphabeticalGroups = prefs.getBoolean(
					"alphabetical_groups", false);
			groups = adapter.getAllGroups(alphabeticalGroups);
		} catch (CryptoException e) {
			makeToast(getString(R.string.crypto_problem));
			finish();
		}

		groupsAdapter = new GroupsAdapter(groups);

		setListAdapter(groupsAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent intent = new Intent(this, ViewGroup.class);
		// The adapter position maps to a Group, and only its id is passed to ViewGroup.
		intent.putExtra("extra_group_id", ((Group) groupsAdapter
				.getItem(position)).getId());

		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(Menu.NONE, CM_VIEW, 0, getString(R.string.groups_view));
		menu.add(Menu.NONE, CM_EDIT, 0, getString(R.string.groups_edit));
		menu.add(Menu.NONE, CM_DELETE, 0, getString(R.string.groups_delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info carries the position of the long-pressed row, which is used to fetch the
		// Group before switching on the item id.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		Group group = (Group) groupsAdapter.getItem(info.position);
		switch (item.getItemId()) {
		case CM_VIEW:
			Intent view = new Intent(this, ViewGroup.class);
			view.putExtra("extra_group_id", group.getId());
			startActivity(view);

			return true;

		case CM_EDIT:
			Intent edit = new Intent(this, EditGroup.class);
			// Edit passes the whole Group object, while view passes only its id.
			edit.putExtra("extra_group", group);
			startActivity(edit);

			return true;

		case CM_DELETE:
			delete(group);

			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@SuppressLint("NewApi")
	private void delete(final Group group) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The alert icon attribute exists only from Honeycomb on; older releases get the fixed
		// dialog alert drawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
		} else {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}
		builder.setTitle(getString(R.string.groups_delete_title));
		builder.setMessage(getString(R.string.groups_delete_text));

		builder.setPositiveButton(getString(R.string.groups_delete_positive),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The delete runs in a transaction: success becomes true only after both
						// the database delete and the adapter removal finish, so an exception in
						// either one reaches endTransaction with false.
						final DatabaseAdapter dba = new DatabaseAdapter(Groups.this);
						boolean success = false;
						dba.beginTransaction();
						try {
							dba.deleteGroup(group.getId());
							
							groupsAdapter.remove(group);
							success = true;
						} finally {
							dba.endTransaction(success);
						}
					}
				});
		// Cancel has no listener, so it only dismisses the dialog.
		builder.setNegativeButton(getString(R.string.groups_delete_negative),
				null);

		builder.show();
	}
}
