/*
 * Serves a gallery of 35 fixed group icons. Each position indexes ICONS, getItem boxes that
 * drawable id as an Integer, and getView shows it in a plain ImageView that is created once and
 * then reused.
 */
package com.renlenix.wallet.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.renlenix.wallet.R;

/**
 * The group icons offered in the gallery. Each item is the drawable id of an icon.
 */
public class IconAdapter extends BaseAdapter {

	/**
	 * Position n holds the icon numbered n + 1, so position 4 is icon05, the name form that groups
	 * store.
	 */
	private static final int[] ICONS = { R.drawable.icon01, R.drawable.icon02, R.drawable.icon03,
			R.drawable.icon04, R.drawable.icon05, R.drawable.icon06, R.drawable.icon07, R.drawable.icon08,
			R.drawable.icon09, R.drawable.icon10, R.drawable.icon11, R.drawable.icon12, R.drawable.icon13,
			R.drawable.icon14, R.drawable.icon15, R.drawable.icon16, R.drawable.icon17, R.drawable.icon18,
			R.drawable.icon19, R.drawable.icon20, R.drawable.icon21, R.drawable.icon22, R.drawable.icon23,
			R.drawable.icon24, R.drawable.icon25, R.drawable.icon26, R.drawable.icon27, R.drawable.icon28,
			R.drawable.icon29, R.drawable.icon30, R.drawable.icon31, R.drawable.icon32, R.drawable.icon33,
			R.drawable.icon34, R.drawable.icon35 };

	@Override
	public int getCount() {
		return ICONS.length;
	}

	@Override
	public Object getItem(final int position) {
		return ICONS[position];
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// The cast holds because this adapter only ever hands out ImageViews for reuse.
		ImageView icon = (ImageView) convertView;
		if (icon == null) {
			icon = new ImageView(parent.getContext());
			// Gallery.LayoutParams matches the gallery parent; wrap content keeps each icon at its
			// drawable's own size.
			icon.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
					Gallery.LayoutParams.WRAP_CONTENT));
		}
		icon.setImageResource(ICONS[position]);
		return icon;
	}
}
