/*
 * Shows groups in a list, one inflated or reused row each, with icon, title and entry count read
 * from the Group. The adapter keeps the caller's own list, so remove changes that list too and
 * then asks the view to redraw.
 */
package com.renlenix.wallet.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.pojo.Group;
import com.renlenix.wallet.util.IconUtils;

import java.util.List;

/**
 * Rows of the groups list: icon, title and entry count of each group, in the order given.
 */
public class GroupsAdapter extends BaseAdapter {

	private final List<Group> groups;

	public GroupsAdapter(final List<Group> groups) {
		this.groups = groups;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(final int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The group's own id rather than its position, so it stays with the group when removals
		// shift rows.
		return groups.get(position).getId();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(parent.getContext()).inflate(R.layout.groups_row, parent, false);
		}
		final Group group = groups.get(position);
		final ImageView icon = (ImageView) row.findViewById(R.id.icon);
		// The icon is stored as a drawable name and resolved to a resource id on each bind.
		icon.setImageResource(IconUtils.getDrawableResource(parent.getContext(), group.getIcon()));
		((TextView) row.findViewById(R.id.title)).setText(group.getTitle());
		((TextView) row.findViewById(R.id.count)).setText(String.valueOf(group.getEntryCount()));
		return row;
	}

	public void remove(final Group group) {
		// Group has no equals of its own, so only the very instance held in the list is removed.
		groups.remove(group);
		notifyDataSetChanged();
	}
}
