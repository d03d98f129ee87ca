/*
 * Lists entries by title, one inflated or reused row each, over the caller's own list; remove
 * drops an entry from that list and redraws.
 */
package com.renlenix.wallet.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.pojo.Entry;

import java.util.List;

/**
 * Rows of entry titles, for a group's entries and for search results.
 */
public class ViewGroupAdapter extends BaseAdapter {

	private final List<Entry> entries;

	public ViewGroupAdapter(final List<Entry> entries) {
		this.entries = entries;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(final int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The entry's own id rather than its position.
		return entries.get(position).getId();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_group_row, parent, false);
		}
		((TextView) row.findViewById(R.id.title)).setText(entries.get(position).getTitle());
		return row;
	}

	public void remove(final Entry entry) {
		// Entry has no equals of its own, so only the very instance held in the list is removed.
		entries.remove(entry);
		notifyDataSetChanged();
	}
}
