package com.renlenix.wallet.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.adapters.ViewGroupAdapter;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Entry;
import com.renlenix.wallet.pojo.Field;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.LogUtil;
import com.renlenix.wallet.util.security.CryptoException;
import com.renlenix.wallet.util.security.SecureListActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Activity which spawns a {@link SearchThread} in order to display all entries which match a given search term. The
 * results are pushed back from the separate thread to this Activity via the {@link SearchResults#searchHandler} which
 * is subsequently used to continue updating the GUI, populating a {@link ViewGroupAdapter} with the needed
 * <code>Entry</code> objects available from the returned result set.
 */
public class SearchResults extends SecureListActivity {

	private static final String TAG = SearchResults.class.getSimpleName();

	public static final String EXTRA_SEARCH_TERM = "extra_search_term";

	private ProgressBar progress;
	private TextView empty;

	private SearchThread searchThread;

	private ViewGroupAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_results);

		AdView ad = (AdView) findViewById(R.id.ad);
		if (WalletApplication.hasProVersion) {
			ad.setVisibility(View.GONE);
		}
		else {
			ad.loadAd(new AdRequest());
			ad.setVisibility(View.VISIBLE);
		}
		BackgroundUtils.setBackground(findViewById(R.id.layout), this);
		BackgroundUtils.setBackground(getListView(), this);
		BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header), findViewById(R.id.header_text), this);

		progress = (ProgressBar) findViewById(R.id.progress);
		empty = (TextView) findViewById(R.id.empty);
		empty.setVisibility(View.INVISIBLE);

		// The search starts once per activity creation. A search cancelled in onPause before it
		// delivered is started again on resume.
		String searchTerm = getIntent().getStringExtra(EXTRA_SEARCH_TERM);
		doSearch(searchTerm);

		TextView headerView = (TextView) findViewById(R.id.header_text);
		headerView.setText(getString(R.string.search_results_header));
	}

	private void doSearch(String searchTerm) {
		LogUtil.i(TAG, "Searching for '" + searchTerm + "'");
		searchThread = new SearchThread(searchTerm);
		searchThread.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (passedSecurityCheck && searchThread != null && searchThread.cancelled) {
			doSearch(searchThread.searchTerm);
		}
	}

	@Override
	public void onPause() {
		// Cancelling only stops delivery of the results. The thread still finishes its scan.
		super.onPause();
		if (searchThread != null) {
			searchThread.cancel();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(this, ViewEntry.class);
		// Position indexes the adapter built from the last delivered result list.
		intent.putExtra("extra_entry_id", ((Entry) adapter.getItem(position)).getId());
		startActivity(intent);
	}

	/**
	 * Helper class to do the actual work of crunching through the entries available in the local database, searching
	 * for any that match. If one is found then it is added to a results <code>Set</code> to avoid duplication; the
	 * results are later passed back to the <code>SearchResults</code> Activity via the
	 * {@link SearchResults#searchHandler}.
	 * <p>
	 * In order to make this operation cancellable if the parent activity is paused, a boolean flag specific to each
	 * instance is referenced in order to determine whether or not to deliver the results.
	 */
	private class SearchThread extends Thread {

		private String searchTerm;
		private boolean cancelled = false;

		public SearchThread(String searchTerm) {
			this.searchTerm = searchTerm;
		}

		public void cancel() {
			this.cancelled = true;
		}

		@Override
		public void run() {
			List<Entry> entries;
			// A set, so an entry that matches in several places is listed once. Display order is
			// therefore unspecified.
			Set<Entry> result = new HashSet<Entry>();
			try {
				DatabaseAdapter dba = new DatabaseAdapter(SearchResults.this);
				entries = dba.getAllEntries();
				for (Entry entry : entries) {
					// Matching is a case-insensitive substring test. An empty search term matches
					// every entry.
					if (entry.getNotes().toLowerCase().contains(searchTerm.toLowerCase())) {
						result.add(entry);
					}
					if (entry.getTitle().toLowerCase().contains(searchTerm.toLowerCase())) {
						result.add(entry);
					}
					List<Field> fields = dba.getEntryFields(entry.getId(), false);
					for (Field field : fields) {
						if (field.getValue().toLowerCase().contains(searchTerm.toLowerCase())) {
							result.add(entry);
						}
					}
				}
			} catch (CryptoException e) {
				callToastHandler(getString(R.string.crypto_problem));
			} finally {
				// Runs in finally, so a partial result is still delivered after a CryptoException,
				// alongside the toast.
				if (!cancelled) {
					Message msg = searchHandler.obtainMessage();
					msg.obj = result;
					searchHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Created on the UI thread during construction, so handleMessage runs there and may touch
	 * views.
	 */
	private Handler searchHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Delivered, so a later pause has no search to cancel
			searchThread = null;
			progress.setVisibility(View.INVISIBLE);
			Set<Entry> result = (Set<Entry>) msg.obj;
			// An empty set leaves the list without an adapter and shows the empty text instead.
			if (result.size() > 0) {
				List<Entry> listResults = new ArrayList<Entry>(result);
				adapter = new ViewGroupAdapter(listResults);
				setListAdapter(adapter);
			} else {
				empty.setVisibility(View.VISIBLE);
			}
		};
	};

}
