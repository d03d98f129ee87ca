/*
 * Feeds a folder browser's list rows from a list of File whose first element stands for the parent
 * folder. getView inflates or reuses a row, then sets both the label and the icon from the file
 * and its position, so no state leaks between recycled rows.
 */
package com.renlenix.wallet.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlenix.wallet.R;

import java.io.File;
import java.util.List;

/**
 * Rows of a folder listing. Row 0 is the parent folder, shown as "..". Folders end with "/" and
 * files carry the file icon.
 */
public class FileAdapter extends BaseAdapter {

	private List<File> files;

	public FileAdapter(final List<File> files) {
		this.files = files;
	}

	public void setFiles(final List<File> files) {
		this.files = files;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(final int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// Ids are plain positions, so they change whenever setFiles brings in a new list.
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_system_row, parent, false);
		}
		final File file = files.get(position);
		final TextView name = (TextView) row.findViewById(R.id.name);
		final ImageView icon = (ImageView) row.findViewById(R.id.icon);
		// Position 0 is labelled ".." whatever file it holds, so callers must put the parent
		// folder there.
		if (position == 0) {
			name.setText("..");
		} else if (file.isDirectory()) {
			name.setText(file.getName() + "/");
		} else {
			name.setText(file.getName());
		}
		// INVISIBLE rather than GONE keeps the icon's space, so names line up; row 0 and folders
		// get no icon.
		icon.setVisibility(position > 0 && file.isFile() ? View.VISIBLE : View.INVISIBLE);
		return row;
	}
}
